package net.veldevel.android

/** Details reported for a blackout cut. */
data class BlackoutNotice(val turquoise: String, val through: Int)
