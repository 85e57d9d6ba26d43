// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the tun settings the engine hands to PlatformInterface.openTun (read from the config's tun inbound).
package io.nekohasekai.libbox;

public class TunOptions {
    private final int mtu;

    TunOptions(int mtu) {
        this.mtu = mtu;
    }

    public int getMtu() {
        return mtu;
    }
}
