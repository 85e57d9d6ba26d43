package net.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.veldevel.android.account.AccountUser
import net.veldevel.android.subscription.ChangeQuote
import net.veldevel.android.subscription.Currency
import net.veldevel.android.subscription.PurchaseOrder

@Preview(showBackground = true)
@Composable
private fun PurchasePreview() {
    SangTheme { purchasePreviewContent() }
}

/**
 * Confirmation dialog: shows the order and the wallet impact, then either
 * charges (balance sufficient) or offers the top-up (insufficient). Confirm is
 * disabled while busy or while the change quote is still loading.
 */
@Composable
fun PurchaseDialog(
    order: PurchaseOrder,
    user: AccountUser,
    busy: Boolean,
    display: Currency?,
    onDismiss: () -> Unit,
    onTopUp: () -> Unit,
    onConfirm: (PurchaseOrder) -> Unit,
    // When changing an active paid plan: the server-priced quote. Drives a
    // "Loading…" state, the refund/prorate breakdown, and disabling Confirm until it
    // arrives — the app never prices a change itself.
    change: ChangeQuote? = null,
    // Shows the "loading" line while the quote is awaited.
    changing: Boolean = false,
    // True when it couldn't be determined whether this is a change; shows a
    // warning and skips the shortfall check.
    changeFailed: Boolean = false,
) {
    // The buyer's choice to auto-renew. Only meaningful for a charged plan — a Free
    // order has no cycle. Defaults on.
    // rememberSaveable so rotating the phone keeps the unchecked preference.
    var autoRenew by rememberSaveable { mutableStateOf(true) }
    // Matched by exact plan id.
    val isFree = order.planId == "free"
    // A recurring paid order opens a new term; a change prepays only the net charge.
    val changeActive = change?.active == true
    // Counts as loading only while a paid plan is active, no quote has arrived and the lookup
    // hasn't failed. Confirm stays disabled in that state, and the shortfall check is skipped.
    val loading = user.paidPlanActive && change == null && !changeFailed
    // changeActive implies change is non-null, so checkNotNull cannot throw here. A quote's net
    // can be negative when the refund exceeds the new price, e.g. a refund of 130 against a price
    // of 100 gives -30.
    val netSang = if (changeActive) checkNotNull(change).netSang else order.totalSang
    // No shortfall check while the change quote is loading or unavailable.
    val enough = loading || changeFailed || user.sang >= netSang
    // Tapping outside is ignored while busy, so the dialog stays up until the charge settles.
    AlertDialog(
            onDismissRequest = { if (!busy) onDismiss() },
            confirmButton = {
                if (!enough) {
                    TextButton(onClick = onTopUp) { topUpLabel() }
                } else {
                    TextButton(
                        // Attach the buyer's auto-renew choice — but never for a Free
                        // order, which has no cycle to renew.
                        onClick = { onConfirm(order.copy(autoRenew = autoRenew && !isFree)) },
                        enabled = !busy && !loading,
                    ) {
                        Text(
                            if (isFree || (changeActive && netSang <= 0L)) stringResource(R.string.confirm_change)
                            else stringResource(R.string.confirm_pay, sang(netSang)),
                        )
                    }
                }
            },
            dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { dismissLabel() } },
            title = { purchaseDialogTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A blank title falls back to the custom plan name.
                    Text(order.title.ifBlank { stringResource(R.string.custom_plan_name) }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(months(order.months))
                    if (order.planId == "custom") {
                        Text(
                            stringResource(R.string.custom_summary, stringResource(R.string.gb_value, numbers().format(order.gb)), order.seats),
                        )
                    }
                    if (isFree) {
                        // No storage, no charge — the Free plan costs nothing.
                        Text(stringResource(R.string.confirm_free_body))
                    } else {
                        // The per-plan price.
                        PriceLine(order.totalSang, display)
                    }
                    // --- The change breakdown: the server-priced quote. ---
                    if (loading && changing) Text(stringResource(R.string.change_loading))
                    // Whether this is a change couldn't be determined — say so plainly.
                    if (changeFailed) {
                        Text(stringResource(R.string.change_unavailable), color = MaterialTheme.colorScheme.error)
                    }
                    // An inactive quote shows no breakdown, and the full order price applies
                    // instead.
                    change?.takeIf { it.active }?.let { q ->
                        Text(
                            stringResource(R.string.refund_line, numbers().format(q.remainingPct), sang(q.refundSang)),
                        )
                        // At 100% or more the note reports a full refund, otherwise the reduced
                        // percentage.
                        val isFull = q.refundPct >= 100
                        Text(
                            if (isFull) stringResource(R.string.refund_full) else stringResource(R.string.refund_reduced, numbers().format(q.refundPct)),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // A negative net goes back to the balance and is shown as a positive
                        // amount, e.g. -30 is shown as 30.
                        Text(
                            if (q.netSang >= 0L) stringResource(R.string.net_to_pay, sang(q.netSang))
                            else stringResource(R.string.net_to_balance, sang(-q.netSang)),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(stringResource(R.string.purchase_balance, sang(user.sang)), style = MaterialTheme.typography.bodySmall)
                    if (!enough) {
                        // Reached only when the balance is below netSang, so the shortfall is
                        // positive, e.g. a net of 100 and a balance of 40 gives 60.
                        Text(stringResource(R.string.purchase_short, sang(netSang - user.sang)), color = MaterialTheme.colorScheme.error)
                    } else {
                        // With a negative net the balance grows, e.g. a balance of 100 and a net
                        // of -30 gives 130.
                        Text(stringResource(R.string.purchase_after, sang(user.sang - netSang)), style = MaterialTheme.typography.bodySmall)
                    }
                    // Auto-renew opt-in for a charged plan (a Free order has no
                    // cycle, so it's hidden). Checked by default.
                    if (!isFree) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = autoRenew,
                                onCheckedChange = { autoRenew = it },
                                enabled = !busy,
                            )
                            Text(
                                stringResource(R.string.auto_renew_checkbox),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            },
        )
}
