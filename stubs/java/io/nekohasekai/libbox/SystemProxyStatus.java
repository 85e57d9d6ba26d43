// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the system proxy status the app's CommandServerHandler returns; the stand-in never asks for it.
package io.nekohasekai.libbox;

public class SystemProxyStatus {
    public SystemProxyStatus() {
    }
}
