// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the owner of a connection, as PlatformInterface.findConnectionOwner reports it.
package io.nekohasekai.libbox;

public class ConnectionOwner {
    private int userId = -1;
    private StringIterator androidPackageNames;

    public ConnectionOwner() {
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setAndroidPackageNames(StringIterator names) {
        this.androidPackageNames = names;
    }
}
