package net.veldevel.android.account

/** One enterprise network this user belongs to. */
data class EnterpriseMembership(
    val id: String,
    val name: String,
    val active: Boolean,
    val expiresAt: Long,
    val quota: Long?,
    val used: Long,
    val remaining: Long,
    val pool: Long,
    val poolUsed: Long,
    val poolRemaining: Long,
)
