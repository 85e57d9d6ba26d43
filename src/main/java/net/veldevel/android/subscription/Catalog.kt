package net.veldevel.android.subscription

// Catalog of standard plans plus the optional build-your-own offer. Prices are integer sang.

data class Catalog(
    val plans: List<Plan>,
    val custom: CustomOffer?,
) {
    // Best published discount % for a period across standard plans + custom tiers (0 if none).
    fun bestDiscountPct(months: Int): Int {
        // Zero-priced periods are skipped, so they never contribute a discount.
        val std = plans.mapNotNull { p -> p.prices.firstOrNull { it.months == months && it.sang > 0 }?.discountPct }
        // Custom tiers are keyed by month count; a period without a tier adds nothing.
        val cust = custom?.discountsPct?.get(months)
        return (std + listOfNotNull(cust)).maxOrNull()?.let { pctFloor(it) } ?: 0
    }

    // Union of offered period lengths (standard + custom), ascending.
    val periods: List<Int>
        get() = (plans.flatMap { p -> p.prices.filter { it.sang > 0 }.map { it.months } } + (custom?.months ?: emptyList()))
            .distinct().sorted()
}
