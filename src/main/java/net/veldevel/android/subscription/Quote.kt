/*
 * Holds the price breakdown ShopGateway.quote returns for chosen storage, seats and months,
 * including discount and total.
 */
package net.veldevel.android.subscription

data class Quote(
    val quotaGb: Int, val seats: Int, val months: Int, val storageSang: Long,
    val extraSeats: Int, val seatSang: Long, val monthlySang: Long, val subtotalSang: Long,
    val discountPct: Double, val discountSang: Long, val totalSang: Long, val totalQuotaGb: Int,
)
