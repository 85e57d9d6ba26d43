/*
 * Declares the shop's backend calls: catalog, quotes, ledger, code redemption, purchases, the
 * Turquoise add-on, payment methods, exchange rates and invoices. Only catalog, quote and
 * currencies work without an AccountSession, while redeem, buy, setAutoRenew and buyTurquoise hand
 * back a new session for later calls. Invoices go through createInvoice, then invoice to fetch the
 * current status, with cancelInvoice to drop a pending one. Four methods have default bodies that
 * throw UnsupportedOperationException, so callers must be ready for that unless the implementation
 * overrides them.
 */
package net.veldevel.android.subscription

import kotlin.Pair
import net.veldevel.android.account.AccountFailure
import net.veldevel.android.account.AccountSession
import org.json.JSONException

/**
 * The calls the Shop makes. Optional operations throw [UnsupportedOperationException] unless
 * an implementation provides them.
 */
interface ShopGateway {
    /** The shop catalog; needs no session. */
    @Throws(JSONException::class)
    fun catalog(): Catalog

    /** Live quota quote for storage GiB / extra seats / months. */
    fun quote(gb: Int, seats: Int, months: Int): Quote

    /** The transaction ledger. */
    @Throws(AccountFailure::class, JSONException::class)
    fun ledger(session: AccountSession): List<LedgerEntry>

    /** Redeem a code into the account. */
    fun redeem(session: AccountSession, code: String): Pair<AccountSession, Redemption>

    /** Buy what [order] describes. Returns the updated session. */
    fun buy(session: AccountSession, order: PurchaseOrder): AccountSession

    /** Peek what buying [order] now would cost. */
    fun changeQuote(session: AccountSession, order: PurchaseOrder): ChangeQuote {
        // An implementation that doesn't override this fails every call, so callers must handle
        // the exception.
        throw UnsupportedOperationException()
    }

    /** Enable/disable plan auto-renewal. */
    fun setAutoRenew(session: AccountSession, enabled: Boolean): AccountSession {
        // If this is not overridden, auto-renewal can't be toggled through this call and the
        // exception propagates.
        throw UnsupportedOperationException()
    }

    /** The Turquoise add-on state. */
    fun turquoise(session: AccountSession): TurquoiseAddon {
        // Without an override, reading the add-on state throws rather than returning an empty
        // value.
        throw UnsupportedOperationException()
    }

    /** Subscribe the add-on. */
    fun buyTurquoise(session: AccountSession, gb: Int, key: String): Pair<AccountSession, TurquoiseAddon> {
        // The default throws before gb or key is used, so no purchase is attempted.
        throw UnsupportedOperationException()
    }

    /** The payment methods. */
    @Throws(JSONException::class)
    fun payMethods(session: AccountSession): List<PayMethod>

    /** The current exchange rates for the quote view's secondary prices. */
    @Throws(AccountFailure::class, JSONException::class)
    fun currencies(): List<Currency>

    /** Open a payment invoice on [chain] for [sang]. */
    fun createInvoice(session: AccountSession, chain: String, sang: Long, key: String): Invoice

    /** Fetch an invoice's current status by id. */
    fun invoice(session: AccountSession, id: String): Invoice

    /** The account's invoices. */
    @Throws(AccountFailure::class, JSONException::class)
    fun invoices(session: AccountSession): List<Invoice>

    /** Discard a pending invoice (drops it without paying). */
    fun cancelInvoice(session: AccountSession, id: String): Invoice
}
