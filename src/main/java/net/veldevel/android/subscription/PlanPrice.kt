package net.veldevel.android.subscription

// One period's price of a plan: sang for the whole period and its discount as a percentage.
data class PlanPrice(
    val months: Int,
    val sang: Long,
    val discountPct: Double,
)
