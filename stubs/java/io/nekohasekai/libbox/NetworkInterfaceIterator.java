// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the interface list PlatformInterface.getInterfaces returns.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
