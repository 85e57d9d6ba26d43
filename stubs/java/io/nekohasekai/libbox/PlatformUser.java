// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the user type named in PlatformInterface.lookupUser/openShellSession; the stand-in has no shell.
package io.nekohasekai.libbox;

public class PlatformUser {
}
