package net.veldevel.android.account

/// How many devices are signed in against the limit, without the device list.
class DeviceCount(
    val signedIn: Int?,
    val limit: Int?,
)
