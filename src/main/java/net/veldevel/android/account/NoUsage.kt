/*
 * A UsageGateway whose history is an empty list with 0L, for any token and days.
 */
package net.veldevel.android.account

object NoUsage : UsageGateway {
    override fun history(token: String, days: Int): UsageHistory = UsageHistory(emptyList(), 0L)
}
