/*
 * Renders a pull-to-refresh history list that shows either payment invoices or credit ledger
 * entries from a ShopState, sorted newest first. The payments flag picks the header title, the
 * list checked for emptiness and the row type, so all three always agree. HistoryHeading is a
 * separate title row with an optional "view more" action.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun WalletHistoryScreen(
    shop: ShopState,
    payments: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onInvoice: (String) -> Unit
) = RefreshBox(onRefresh, Modifier.fillMaxSize()) {
    LazyColumn(Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { ScreenHeader(if (payments) R.string.payment_history else R.string.credit_history, onBack) }
        // The loading card is added above the rows rather than replacing them, so existing entries
        // stay visible during a refresh.
        if (shop.loading) item { LoadingPlaceholderCard() }
        // This checks the same list that is rendered below, so an empty list still shows its
        // placeholder while loading.
        if ((if (payments) shop.invoices else shop.ledger).isEmpty()) item { EmptyState(R.string.no_history) }
        if (payments) {
            // Newest invoices first
            val sortedInvoices = shop.invoices.sortedByDescending { it.createdAt }
            // Keying by id keeps each row's state tied to its invoice when sorting or refreshing
            // reorders the list; duplicate ids would make LazyColumn throw.
            items(sortedInvoices, key = { it.id }) { inv ->
                val onInvoiceClick = remember(onInvoice, inv) { { onInvoice(inv.id) } }
                InvoiceRow(inv, onInvoiceClick)
            }
        } else {
            // Newest ledger entries first
            val sortedLedger = shop.ledger.sortedByDescending { it.createdAt }
            // Without a key, ledger rows are tracked by position, and the index is ignored.
            itemsIndexed(sortedLedger) { _, entry -> LedgerRow(entry, shop.catalog) }
        }
    }
}

@Composable
fun HistoryHeading(title: Int, hasMore: Boolean, onMore: () -> Unit) = Row(Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically
) {
    Text(stringResource(title),
        Modifier.weight(1f),
        style = MaterialTheme.typography.titleMedium)
    if (hasMore) TextButton(onClick = onMore) { Text(stringResource(R.string.view_more)) }
}

@Composable
@ThemePreviews
private fun PaymentHistoryPreview() = SangTheme {
    // Both previews use the same sample state, differing only in the payments flag.
    WalletHistoryScreen(previewHistory(), true, {}, {}) { }
}

@Composable
@ThemePreviews
private fun CreditHistoryPreview() = SangTheme {
    WalletHistoryScreen(previewHistory(), false, {}, {}) { }
}
