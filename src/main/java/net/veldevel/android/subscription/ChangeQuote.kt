package net.veldevel.android.subscription

// Quote for changing the current plan, amounts in sang.
data class ChangeQuote(
    val active: Boolean,
    val paidSang: Long,
    val remainingPct: Int,
    val refundPct: Int,
    val refundSang: Long,
    val priceSang: Long,
    val netSang: Long,
    val balanceSang: Long,
)
