package net.veldevel.policy

/** An exit profile reached through a relay. */
@Suppress("DataClassCouldBeClass")
class IndirectRoute(
    val exit: VlessProfile,
    val relayId: String,
    val relayName: String,
    val multiplier: Double,
) {
    override fun toString() = "IndirectRoute(credentials=redacted)"
}
