package net.veldevel.android.vpn

import net.veldevel.policy.WayIn

/** The Way currently in use. */
data class ActiveWay(
    val way: WayIn,
    /** Whether the Way was chosen automatically. */
    val automatic: Boolean,
    /** The relay in use, or `null` when there is none. */
    val relay: String? = null,
    /** The multiplier, or `null` when unknown. */
    val multiplier: Double? = null,
    /** The id of the relay in use, or `null` when there is none. */
    val relayId: String? = null,
)
