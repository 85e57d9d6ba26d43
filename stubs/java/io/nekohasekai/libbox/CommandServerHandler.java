// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the callbacks the app's
// VPN service (vpn/SangVpnService) answers for the engine's command server.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop() throws Exception;

    void serviceReload() throws Exception;

    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean enabled) throws Exception;

    void triggerNativeCrash() throws Exception;

    int connectSSHAgent() throws Exception;

    void writeDebugMessage(String message);
}
