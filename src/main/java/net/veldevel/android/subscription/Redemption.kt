/*
 * Outcome of ShopGateway.redeem; a positive months count marks a plan grant.
 */
package net.veldevel.android.subscription

data class Redemption(val sang: Long = 0, val planName: String = "", val months: Int = 0) {
    val isPlan: Boolean get() = months > 0
}
