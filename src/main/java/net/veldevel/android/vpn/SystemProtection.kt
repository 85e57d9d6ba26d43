package net.veldevel.android.vpn

/**
 * Android's own protection for this VPN, as far as the platform tells the running service
 * (VpnService.isAlwaysOn / isLockdownEnabled, API 29+; false below).
 */
data class SystemProtection(
    /** The system keeps this VPN always on. */
    val alwaysOn: Boolean,
    /** The system blocks connections without the VPN (lockdown). */
    val lockdown: Boolean,
)
