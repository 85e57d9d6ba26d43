/*
 * A gateway that reports zero devices online and no limit, and ignores every rename and removal.
 */
package net.veldevel.android.account

object NoDevices : DevicesGateway {
    override fun count(token: String) = DeviceCount(0, null)
    override fun devices(token: String) = DeviceBook(emptyList(), 0, null)
    override fun rename(token: String, name: String) {}
    override fun remove(token: String, id: String) {}
}
