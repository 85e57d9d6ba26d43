package net.veldevel.android

import net.veldevel.android.account.AccountAccessIssue
import net.veldevel.android.account.AccountFailure
import net.veldevel.android.account.AccountUser

/**
 * With no else branch, every new AccountAccessIssue value needs a string here.
 */
fun AccountUser.accessErrorResource(): Int = when (accessIssue) {
    AccountAccessIssue.EXPIRED -> R.string.plan_expired
    AccountAccessIssue.QUOTA_EXHAUSTED -> R.string.quota_exhausted
    AccountAccessIssue.PLAN_REQUIRED -> R.string.account_plan_required
}

/**
 * The message resource for a failed account call: an AccountFailure carries its own; anything
 * else (an I/O error, a parse error) reads as the network error.
 */
fun failureText(error: Throwable): Int =
    (error as? AccountFailure)?.resource ?: R.string.account_network_error
