/*
 * Immutable snapshot of the tunnel phase, error code and connected server id.
 */
package net.veldevel.android.vpn

data class TunnelState(
    val phase: TunnelPhase = TunnelPhase.STOPPED,
    val error: Int? = null,
    val connectedServerId: String? = null,
) {
    /**
     * Only STARTING, GUARDED and CONNECTED count as active.
     */
    val active: Boolean
        get() = phase in setOf(TunnelPhase.STARTING, TunnelPhase.GUARDED, TunnelPhase.CONNECTED)
}
