// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): a network interface as the app describes it to the engine (PlatformInterface.getInterfaces).
package io.nekohasekai.libbox;

/**
 * Setters only store; this stub has no getters, unlike gomobile, which binds each exported field
 * with both.
 */
public class NetworkInterface {
    private String name = "";
    private int index;
    private int mtu;
    private StringIterator addresses;
    private int flags;
    private int type;
    private StringIterator dnsServer;
    private StringIterator gateway;
    private boolean metered;

    public NetworkInterface() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDNSServer(StringIterator dnsServer) {
        this.dnsServer = dnsServer;
    }

    public void setGateway(StringIterator gateway) {
        this.gateway = gateway;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }
}
