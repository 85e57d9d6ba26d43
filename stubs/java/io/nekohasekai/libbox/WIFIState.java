// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the Wi-Fi state type named in PlatformInterface.readWIFIState; the app never reads it.
package io.nekohasekai.libbox;

public class WIFIState {
}
