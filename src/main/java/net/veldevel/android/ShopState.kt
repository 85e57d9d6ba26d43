package net.veldevel.android

import net.veldevel.android.subscription.Catalog
import net.veldevel.android.subscription.ChangeQuote
import net.veldevel.android.subscription.Currency
import net.veldevel.android.subscription.Invoice
import net.veldevel.android.subscription.LedgerEntry
import net.veldevel.android.subscription.PayMethod
import net.veldevel.android.subscription.Quote
import net.veldevel.android.subscription.Redemption
import net.veldevel.android.subscription.TurquoiseAddon

/**
 * Everything the Shop needs, in one immutable snapshot.
 */
data class ShopState(
    val catalog: Catalog? = null,
    val currencies: List<Currency> = emptyList(),
    /** Chosen display currency; null when none is set. */
    val displayCurrency: String? = null,
    val methods: List<PayMethod> = emptyList(),
    val invoices: List<Invoice> = emptyList(),
    val ledger: List<LedgerEntry> = emptyList(),
    val loading: Boolean = false,
    /** The current plan quote, if any. */
    val quote: Quote? = null,
    val quoting: Boolean = false,
    /** Optional notice, held as an int resource id. */
    val notice: Int? = null,
    val openInvoice: String? = null,
    val redeemed: Redemption? = null,
    /** Current plan-change quote, if any. */
    val change: ChangeQuote? = null,
    val changing: Boolean = false,
    /** The last attempted change failed. */
    val changeFailed: Boolean = false,
    /** The optional Turquoise add-on, if any. */
    val turquoise: TurquoiseAddon? = null,
) {
    /**
     * Drops what belongs to the signed-in account (payment methods, invoices, ledger, redemption,
     * change quote, add-on); the public catalog, rates, custom quote and display currency stay.
     */
    fun withoutPersonalData(): ShopState = copy(
        methods = emptyList(),
        invoices = emptyList(),
        ledger = emptyList(),
        openInvoice = null,
        redeemed = null,
        change = null,
        changing = false,
        changeFailed = false,
        turquoise = null,
    )
}
