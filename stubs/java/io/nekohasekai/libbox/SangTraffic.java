// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the cumulative byte
// counters CommandServer.sangTraffic returns.
package io.nekohasekai.libbox;

public class SangTraffic {
    private final boolean available;
    private final long uplink;
    private final long downlink;

    SangTraffic(boolean available, long uplink, long downlink) {
        this.available = available;
        this.uplink = uplink;
        this.downlink = downlink;
    }

    public boolean getAvailable() { return available; }
    public long getUplink() { return uplink; }
    public long getDownlink() { return downlink; }
}
