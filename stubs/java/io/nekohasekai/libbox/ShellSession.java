// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the shell session named in PlatformInterface.openShellSession; the stand-in has no shell.
package io.nekohasekai.libbox;

public interface ShellSession {
}
