// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the notification type named in PlatformInterface.sendNotification; the stand-in sends none.
package io.nekohasekai.libbox;

public class Notification {
}
