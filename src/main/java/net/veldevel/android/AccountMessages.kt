package net.veldevel.android

import net.veldevel.android.account.AccountAccessIssue
import net.veldevel.android.account.AccountUser

/**
 * With no else branch, every new AccountAccessIssue value needs a string here.
 */
fun AccountUser.accessErrorResource(): Int = when (accessIssue) {
    AccountAccessIssue.EXPIRED -> R.string.plan_expired
    AccountAccessIssue.QUOTA_EXHAUSTED -> R.string.quota_exhausted
    AccountAccessIssue.PLAN_REQUIRED -> R.string.account_plan_required
}
