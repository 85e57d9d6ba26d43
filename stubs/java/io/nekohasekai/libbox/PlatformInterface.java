// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the platform services the
// app implements for the engine (vpn/AndroidPlatform). Exactly the methods the app overrides.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    boolean usePlatformAutoDetectInterfaceControl();

    boolean useProcFS();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    LocalDNSTransport localDNSTransport();

    void registerMyInterface(String name);

    boolean includeAllNetworks();

    boolean underNetworkExtension();

    boolean usePlatformShell();

    void checkPlatformShell() throws Exception;

    boolean usePlatformBridge();

    WIFIState readWIFIState();

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    ShellSession openShellSession(PlatformUser user, String command, StringIterator environ, String term, int rows, int cols) throws Exception;

    PlatformUser lookupUser(String username) throws Exception;

    String tailscaleHostname();

    String lookupSFTPServer() throws Exception;

    String readSystemSSHHostKey() throws Exception;

    void clearDNSCache();

    void sendNotification(Notification notification) throws Exception;

    void cancelNotification(String identifier, int typeID) throws Exception;

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;
}
