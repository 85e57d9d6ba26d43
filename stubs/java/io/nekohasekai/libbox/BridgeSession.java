// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the bridge session named in PlatformInterface.createBridge; the stand-in never bridges.
package io.nekohasekai.libbox;

public interface BridgeSession {
}
