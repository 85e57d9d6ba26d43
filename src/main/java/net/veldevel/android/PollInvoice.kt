package net.veldevel.android

import kotlinx.coroutines.delay
import net.veldevel.android.subscription.Invoice

/** Refreshes the invoice every eight seconds while it is open. */
internal suspend fun pollInvoice(invoice: Invoice?, model: AppModel) {
    // A null invoice returns at once; otherwise the loop ends on cancellation.
    while (invoice != null && invoice.open) {
        model.refreshInvoice(invoice.id)
        delay(8_000)
    }
}
