package net.veldevel.android

import net.veldevel.android.account.AccountSession
import net.veldevel.android.vpn.TunnelState
import net.veldevel.policy.OrgPolicy
import net.veldevel.policy.Policy
import net.veldevel.policy.VlessProfile

/**
 * Everything the app screen renders, as one immutable value. `null` profile
 * means nothing is imported yet; `error` is an optional message resource.
 */
data class AppState(
    val profile: VlessProfile? = null,
    /** Split-tunnel intent; an org policy, when present, takes precedence. */
    val policy: Policy = Policy(),
    val installed: List<InstalledApp> = emptyList(),
    /** True until the first load of policy, profile and account has ended (the splash shows). */
    val loading: Boolean = true,
    /** Message resource for the error dialog; every controller writes its failures here. */
    val error: Int? = null,
    val connection: TunnelState = TunnelState(),
    /** Non-null while an account session is saved. */
    val account: AccountSession? = null,
    /** An account operation (sign in, refresh, connect...) is running. */
    val accountBusy: Boolean = false,
    /** A connect is being prepared (server choice, provisioning) before the tunnel starts. */
    val preparing: Boolean = false,
    val shop: ShopState = ShopState(),
    /** Set while the blackout look reports a cut. */
    val blackout: BlackoutNotice? = null,
    /** Policy snapshot last sent to the live tunnel. */
    val appliedPolicy: Policy? = null,
) {
    /** The live tunnel runs an older policy than the app holds. */
    val policyPending: Boolean get() =
        connection.active && appliedPolicy != null && appliedPolicy != effectivePolicy

    /** The org policy, when an account is enrolled. */
    val orgPolicy: OrgPolicy? get() = account?.orgPolicy()

    /** What the tunnel and UI actually enforce: org policy wins when present, with the device's node-IP mode. */
    val effectivePolicy: Policy get() = orgPolicy?.policy?.copy(nodeIpMode = policy.nodeIpMode) ?: policy
}
