/*
 * Enumerates three account access issues: expiry, exhausted quota and a required plan.
 */
package net.veldevel.android.account

enum class AccountAccessIssue {
    EXPIRED,
    QUOTA_EXHAUSTED,
    PLAN_REQUIRED,
}
