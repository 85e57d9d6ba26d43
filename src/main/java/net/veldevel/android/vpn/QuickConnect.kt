/*
 * Decides whether the tunnel can start without any UI, and flips it. canStartHere checks system
 * VPN consent, then looks for a profile from the managed account or the local vault. toggle stops
 * a running tunnel, or starts SangVpnService only when canStartHere passes.
 */
package net.veldevel.android.vpn

import android.content.Context
import android.net.VpnService
import net.veldevel.android.ProfileVault
import net.veldevel.android.account.AccountStore

/** Starts and stops the tunnel without opening the application. */
object QuickConnect {

    /**
     * Can this device bring the tunnel up unattended?
     *
     * Consent first: until the person has approved the tunnel in the system
     * dialog, a background process cannot do it on their behalf. After that it
     * needs a profile: from the managed account (or its no-server mode), or
     * from the local vault.
     */
    fun canStartHere(context: Context): Boolean {
        // A non-null intent from prepare means consent has not been given yet.
        if (VpnService.prepare(context) != null) return false
        val accounts = AccountStore(context)
        if (accounts.managed) {
            return accounts.noServerMode() || accounts.connectionProfile() != null
        }
        // Any exception while reading the vault counts as having no profile.
        return runCatching { ProfileVault(context).read() != null }.getOrDefault(false)
    }

    /** Flip the tunnel and report whether that can actually be done here. */
    fun toggle(context: Context): Boolean {
        // Stopping needs no checks, so it always reports true.
        if (TunnelRuntime.state.value.active) {
            SangVpnService.stop(context)
            return true
        }
        if (!canStartHere(context)) return false
        SangVpnService.start(context)
        return true
    }
}
