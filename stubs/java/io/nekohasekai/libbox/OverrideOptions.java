// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the per-start overrides passed to CommandServer.startOrReloadService; the app passes them empty.
package io.nekohasekai.libbox;

public class OverrideOptions {
    public OverrideOptions() {
    }
}
