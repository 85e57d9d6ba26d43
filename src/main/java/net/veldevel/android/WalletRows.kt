/*
 * Draws two Compose list rows: a clickable card for an invoice and a plain row for a ledger entry.
 * Each row takes the first locale from the current configuration and formats its createdAt, read
 * as seconds, as a medium date with a short time. Amounts whose order must not flip are wrapped in
 * Ltr. LedgerRow also reads the optional catalog to name plans.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import net.veldevel.android.subscription.Catalog
import net.veldevel.android.subscription.Invoice
import net.veldevel.android.subscription.LedgerEntry

/** A clickable card for one invoice: credited amount, paid coin, date and status. */
@Composable
fun InvoiceRow(invoice: Invoice, onClick: () -> Unit) {
    // Only the first locale in the configured list sets the date format below.
    val locale = LocalConfiguration.current.locales[0]
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag("invoice-${invoice.id}"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoinIcon(invoice.chain, 36.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Shows the credited amount when it is known, and otherwise the requested
                // sangAmount.
                Text(sang(invoice.creditedSang ?: invoice.sangAmount), fontWeight = FontWeight.Bold)
                // Amount and coin ticker always read left-to-right.
                Ltr {
                    // The ticker is the chain text up to its first underscore, so "abc_def" shows
                    // "abc", and a chain without an underscore shows in full.
                    Text(
                        "${invoice.amount} ${invoice.chain.substringBefore('_')}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // createdAt is in seconds and Date expects milliseconds, so it is multiplied by
                // 1000.
                Text(
                    DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.SHORT, locale,
                    ).format(Date(invoice.createdAt * 1000)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                statusLabel(invoice.status),
                color = when {
                    // The paid check comes first, so a paid invoice is coloured primary even when
                    // its status is flagged or rejected.
                    invoice.paid -> MaterialTheme.colorScheme.primary
                    invoice.status == "flagged" || invoice.status == "rejected" ->
                        MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            Spacer(Modifier.width(12.dp))
            NavigationChevron()
        }
    }
}

/**
 * Shows one balance change as a label built from the reason string, its date and the signed delta.
 */
@Composable
fun LedgerRow(entry: LedgerEntry, catalog: Catalog?) {
    val locale = LocalConfiguration.current.locales[0]
    val reason = entry.reason
    // Branches are tried in order, and a reason that matches none of them is shown as raw text.
    val label = when {
        reason == "signup_gift" -> stringResource(R.string.ledger_gift)
        // For "payment:abc_def" the label gets "abc", the text between the first colon and the
        // next underscore.
        reason.startsWith("payment:") ->
            stringResource(R.string.ledger_payment, reason.substringAfter(':').substringBefore('_'))
        reason.startsWith("custom:") -> stringResource(R.string.ledger_custom)
        reason.startsWith("plan:") -> {
            // The plan id is the second colon-separated field, and the generic current-plan string
            // is used if that field is missing, the catalog is null or no plan matches.
            val plan = reason.split(':').getOrNull(1).let { id ->
                catalog?.plans?.firstOrNull { it.id == id }?.name
            } ?: stringResource(R.string.current_plan)
            stringResource(R.string.ledger_plan, plan)
        }
        reason.startsWith("refund:") -> stringResource(R.string.ledger_refund)
        reason == "renew_plan" -> stringResource(R.string.ledger_renewal)
        reason == "redeem_code" -> stringResource(R.string.ledger_redeem)
        else -> reason
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        if (reason.startsWith("payment:")) {
            // Unlike the label, the icon gets everything after the first colon, such as "abc_def".
            CoinIcon(reason.substringAfter(':'), 28.dp)
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(label)
            Text(
                DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT, locale,
                ).format(Date(entry.createdAt * 1000)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Ltr {
            // Positive deltas get an explicit plus, negatives keep the formatter's minus and zero
            // has no sign, and zero is coloured primary like gains.
            Text(
                "${if (entry.delta > 0) "+" else ""}${NumberFormat.getIntegerInstance(locale).format(entry.delta)}",
                color = if (entry.delta >= 0) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
