/*
 * Ties invoice polling to composition, so the loop is cancelled together with its coroutine when
 * composition leaves.
 */
package net.veldevel.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import net.veldevel.android.subscription.Invoice

// Refreshes the invoice every 8 seconds for as long as it stays open.
@Composable
private fun pollInvoice(
	invoice: Invoice?,
	model: AppModel,
) {
	// Keyed on id and open, so a new invoice or a switch to closed restarts the effect; with a
	// null or closed invoice the loop exits at once, and otherwise the first refresh runs before
	// the 8000 ms delay.
	LaunchedEffect(invoice?.id, invoice?.open) {
		while (invoice != null && invoice.open) {
			model.refreshInvoice(invoice.id)
			delay(8000)
		}
	}
}
