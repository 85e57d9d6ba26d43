package net.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.veldevel.android.subscription.Invoice

/** Draws the invoice row at the given index; tapping it opens that invoice. */
internal class InvoiceRowContent(
  private val items: List<Invoice>,
  private val onOpenInvoice: (String) -> Unit,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int) {
    // An index outside items makes get throw.
    val invoice: Invoice = items.get(index)
    // The tap callback captures this row's invoice, so it reports that invoice's id.
    InvoiceRow(invoice, {
      onOpenInvoice(invoice.id)
    })
  }
}

/** The wallet list's invoice row at [index]. */
@Composable
internal fun LazyItemScope.invoiceRow(items: List<Invoice>, index: Int, onOpenInvoice: (String) -> Unit) =
  InvoiceRowContent(items, onOpenInvoice)(this, index)
