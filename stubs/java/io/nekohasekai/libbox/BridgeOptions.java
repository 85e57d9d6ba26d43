// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the bridge options named in PlatformInterface.createBridge; the stand-in never bridges.
package io.nekohasekai.libbox;

public class BridgeOptions {
}
