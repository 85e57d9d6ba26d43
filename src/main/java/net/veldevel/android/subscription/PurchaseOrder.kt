/*
 * Describes one purchase request, passed to ShopGateway.buy and changeQuote for buying or pricing.
 */
package net.veldevel.android.subscription

data class PurchaseOrder(
    val planId: String, val months: Int, val autoRenew: Boolean, val key: String,
    val gb: Int = 0, val seats: Int = 0, val totalSang: Long = 0, val title: String = "",
)
