/*
 * Renders a payment invoice as a scrolling Compose screen: a spinner while the invoice is null,
 * then a status card and, while the invoice is pending, payment instructions, a QR code and a
 * cancel button. A once-a-second ticker feeds the expiry countdown, so that text changes each
 * second even when the invoice does not. The copy actions put text on the clipboard and confirm
 * with a toast, and the wallet button hands the invoice URI to whichever app handles it. The
 * caller owns loading, going back and cancelling through the invoice, the busy flag and the two
 * callbacks.
 */
package net.veldevel.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.veldevel.android.subscription.Invoice

@Composable
fun InvoiceScreen(
    invoice: Invoice?,
    busy: Boolean,
    onBack: () -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Shared by both copy buttons: it replaces the clipboard contents, then shows a short toast so
    // the user gets feedback.
    fun copy(value: String) {
        clipboard.setText(AnnotatedString(value))
        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
    }

    // Coarse ticker for the expiry countdown.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // LaunchedEffect(Unit) starts once when the screen enters composition and is cancelled when it
    // leaves, which ends the endless loop; delay is where that cancellation takes effect. now is
    // whole seconds, the unit the countdown below assumes for invoice.expiresAt.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis() / 1000
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The header is emitted before the null check, so back stays reachable while the invoice
        // is still loading.
        item { ScreenHeader(R.string.invoice_title, onBack) }
        if (invoice == null) {
            item {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // Returning from the builder lambda stops adding items, so a null invoice yields only
            // the header and the spinner.
            return@LazyColumn
        }
        // Keeps the text before the first underscore, so a chain of "ABC_XYZ" shows "ABC"; a chain
        // with no underscore is used whole.
        val sym = invoice.chain.substringBefore('_')

        item {
            Card { Column(
                Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // paid is tested first, so a paid invoice gets the primary colour whatever its
                // status string says.
                val statusColor = when {
                    invoice.paid -> MaterialTheme.colorScheme.primary
                    invoice.status == "flagged" || invoice.status == "rejected" ->
                        MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurface
                }
                Text(
                    statusLabel(invoice.status),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = statusColor,
                )
                // This when has no else branch, so any other status, such as an unpaid "rejected",
                // shows only its label.
                when {
                    // Falls back to sangAmount when creditedSang is null.
                    invoice.paid -> Text(
                        stringResource(
                            R.string.credited_amount,
                            numbers().format(invoice.creditedSang ?: invoice.sangAmount),
                        ),
                    )
                    invoice.status == "pending" -> {
                        Text(
                            stringResource(R.string.pending_hint),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Clamped at zero so an expired but still pending invoice shows 0:00, not
                        // a negative time; 125 seconds left formats as "2:05".
                        val left = (invoice.expiresAt - now).coerceAtLeast(0L)
                        Text(
                            stringResource(
                                R.string.expires_in,
                                "%d:%02d".format(left / 60, left % 60),
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Progress bar once the payment has been seen on-chain.
                        if (invoice.txid != null && invoice.requiredConfirmations != null) {
                            // A missing confirmation count is shown as zero rather than hiding the
                            // progress.
                            val seen = invoice.seenConfirmations ?: 0
                            Text(
                                stringResource(
                                    R.string.confirmations,
                                    seen,
                                    invoice.requiredConfirmations,
                                ),
                                color = MaterialTheme.colorScheme.primary,
                            )
                            // Determinate progress: 2 of 3 confirmations fills about 0.67 of the
                            // bar, and counts above the required number are capped at a full bar.
                            LinearProgressIndicator(
                                progress = {
                                    (seen.toFloat() / invoice.requiredConfirmations).coerceIn(0f, 1f)
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            // Until a txid and a required count are both known, an indeterminate
                            // bar shows that the app is still waiting.
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                    }
                    invoice.status == "flagged" -> Text(stringResource(R.string.flagged_hint))
                    invoice.status == "expired" -> Text(stringResource(R.string.expired_hint))
                }
            } }
        }

        // Uses the pending property, not the status string tested above, to decide whether the
        // payment cards and the cancel button appear.
        if (invoice.pending) {
            item {
                Card { Column(
                    Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    NetworkNotice(chain = invoice.chain)
                    Text(
                        stringResource(R.string.send_exactly),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Ltr {
                        Text(
                            "${invoice.amount} $sym",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Copies the bare amount without the symbol appended in the display above, so
                    // it can be pasted straight into a wallet.
                    OutlinedButton(
                        onClick = { copy(invoice.amount) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.copy_amount)) }
                    Text(
                        stringResource(R.string.to_address),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Ltr { Text(invoice.address, style = MaterialTheme.typography.bodyMedium) }
                    OutlinedButton(
                        onClick = { copy(invoice.address) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.copy_address)) }
                    // The wallet button exists only when the invoice carries a URI.
                    invoice.uri?.let { uri ->
                        Button(
                            onClick = {
                                try {
                                    // NEW_TASK allows starting the activity from a context that
                                    // may not be an Activity. If no installed app handles the URI,
                                    // ActivityNotFoundException is caught and a toast is shown
                                    // instead of crashing.
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    )
                                } catch (_: ActivityNotFoundException) {
                                    Toast.makeText(context, R.string.no_wallet, Toast.LENGTH_LONG).show()
                                }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        ) { Text(stringResource(R.string.open_wallet)) }
                    }
                } }
            }
            // QR code for scanning from another phone or wallet app.
            item {
                Card { Column(
                    Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.scan_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Encodes the payment URI when there is one, otherwise just the address.
                    QrCode(
                        content = invoice.uri ?: invoice.address,
                        modifier = Modifier.size(220.dp),
                    )
                } }
            }
            item {
                // Disabled while busy, so the user cannot send repeated cancel requests while the
                // caller is still working on one.
                TextButton(
                    onClick = onCancel,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.cancel_invoice)) }
            }
        }
    }
}

/**
 * With a null invoice the preview shows only the loading state.
 */
@Preview(showBackground = true)
@Composable
private fun InvoicePreview() {
    SangTheme {
        InvoiceScreen(invoice = null, busy = false, onBack = {}, onCancel = {})
    }
}
