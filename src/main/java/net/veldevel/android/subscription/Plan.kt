package net.veldevel.android.subscription

// A standard catalog plan: monthly quota, seat limit (null = unlimited) and its prices per period.
data class Plan(
    val id: String,
    val name: String,
    val quotaBytes: Long,
    val seats: Int?,
    val prices: List<PlanPrice>,
) {
    /**
     * The price for [months], or null when the plan has no paid price for that period. Zero-priced
     * periods are skipped, as in [Catalog.periods].
     */
    fun price(months: Int): PlanPrice? = prices.firstOrNull { it.months == months && it.sang > 0 }
}
