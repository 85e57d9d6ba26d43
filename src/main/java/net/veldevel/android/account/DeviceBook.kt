/*
 * Device list with its signed-in count and optional limit.
 */
package net.veldevel.android.account

class DeviceBook(
    val devices: List<DeviceItem>,
    val signedIn: Int,
    val limit: Int?,
)
