// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the engine's listener for default-interface changes, called by the app's monitor.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
