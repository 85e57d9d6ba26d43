/*
 * Device counting, listing, renaming and removal, each taking a session token.
 */
package net.veldevel.android.account

interface DevicesGateway {
    fun count(token: String): DeviceCount
    fun devices(token: String): DeviceBook
    fun rename(token: String, name: String)
    fun remove(token: String, id: String)
}
