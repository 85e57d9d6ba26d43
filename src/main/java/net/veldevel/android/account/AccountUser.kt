/*
 * Holds one account's plan, quota and expiry figures and derives access state from them; expiresAt
 * is compared with the current time in epoch seconds.
 */
package net.veldevel.android.account

data class AccountUser(
    val id: String,
    val username: String,
    val nickname: String,
    val sang: Long,
    val quota: Long,
    val used: Long,
    val expiresAt: Long,
    val email: String = "",
    val autoRenew: Boolean = false,
    val planId: String = "",
    val seats: Int? = null,
    val months: Int = 0,
    val paidSang: Long = 0,
    val memberships: List<EnterpriseMembership> = emptyList(),
    val turqQuota: Long = 0,
    val turqUsed: Long = 0,
    val indirectMultiplier: Double = 1.5
) {
    val subscriptionActive: Boolean
        get() = planId.isNotEmpty() && planId != "free" && expiresAt > System.currentTimeMillis() / 1000
    val paidPlanActive: Boolean
        get() = subscriptionActive && paidSang > 0
    val eligible: Boolean
        get() = quota > used && expiresAt > System.currentTimeMillis() / 1000
    /**
     * Checks run in order, so an expired account reports EXPIRED even with its quota used up; an
     * unexpired one with quota 0, or with used below quota, gets PLAN_REQUIRED.
     */
    val accessIssue: AccountAccessIssue
        get() = when {
            expiresAt <= System.currentTimeMillis() / 1000 -> AccountAccessIssue.EXPIRED
            quota > 0 && used >= quota -> AccountAccessIssue.QUOTA_EXHAUSTED
            else -> AccountAccessIssue.PLAN_REQUIRED
        }
}
