package net.veldevel.android.account

/** Source of the account's usage history. */
fun interface UsageGateway {
    /** Last [days] daily usage totals plus the total. */
    fun history(token: String, days: Int): UsageHistory
}
