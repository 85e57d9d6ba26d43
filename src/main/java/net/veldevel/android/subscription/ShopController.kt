/*
 * The shop's state machine over ShopRepository, and the helper that merges one invoice into a
 * list, replacing by id or prepending.
 */
package net.veldevel.android.subscription

import android.content.SharedPreferences
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.veldevel.android.AppState
import net.veldevel.android.R
import net.veldevel.android.ShopState
import net.veldevel.android.account.AccountController
import net.veldevel.android.account.AccountFailure

/** Replace the invoice with this id if present (in place), else add it to the front. */
private fun List<Invoice>.upsert(invoice: Invoice): List<Invoice> {
    // Every entry sharing the id is replaced and list order is kept.
    return if (any { it.id == invoice.id }) map { if (it.id == invoice.id) invoice else it }
    else listOf(invoice) + this
}

class ShopController(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<AppState>,
    private val repository: ShopRepository,
    private val accounts: AccountController,
    private val preferences: SharedPreferences
) {
    private var loadJob: Job? = null
    private var loadToken: String? = null
    private var loadGeneration = 0
    private var quoteJob: Job? = null
    private var invoiceRequest: InvoiceRequest? = null
    private var turquoiseRequest: Pair<Int, String>? = null
    private var changeJob: Job? = null

    fun load(quiet: Boolean = false) {
        val account = state.value.account
        val job = loadJob
        // A load already running for the same account token is reused; a different token,
        // including a switch to or from no account, cancels it and starts over.
        if (job != null && job.isActive && loadToken == account?.token) return
        job?.cancel()
        loadToken = account?.token
        // Each load takes a new generation so that only the newest one clears the loading flag in
        // its finally block.
        val generation = ++loadGeneration
        if (!quiet) state.update { it.copy(shop = it.shop.copy(loading = true)) }
        loadJob = scope.launch {
            try {
                val snapshot = repository.load(account)
                // Results fetched for an account that is no longer current are dropped.
                if (state.value.account?.token != account?.token) return@launch
                // Each part falls back to its previous value when its own fetch failed, so one
                // failing source never empties the others.
                state.update {
                    it.copy(
                        shop = it.shop.copy(
                            catalog = snapshot.catalog.getOrNull() ?: it.shop.catalog,
                            currencies = snapshot.currencies.getOrNull() ?: it.shop.currencies,
                            methods = snapshot.methods.getOrNull() ?: it.shop.methods,
                            invoices = snapshot.invoices.getOrNull() ?: it.shop.invoices,
                            ledger = snapshot.ledger.getOrNull() ?: it.shop.ledger
                        )
                    )
                }
                if (!quiet) {
                    // Only the first account failure is reported, and quiet loads report none.
                    snapshot.failures.filterIsInstance<AccountFailure>().firstOrNull()?.let { accounts.fail(it) }
                }
            } finally {
                // A cancelled or older load leaves the flag alone, because a newer load, quiet or
                // not, will clear it.
                if (generation == loadGeneration) state.update { it.copy(shop = it.shop.copy(loading = false)) }
            }
        }
    }

    fun quote(gb: Int, seats: Int, months: Int) {
        quoteJob?.cancel()
        state.update { it.copy(shop = it.shop.copy(quoting = true)) }
        quoteJob = scope.launch {
            val quote = try {
                // Debounce rapid control changes while keeping the current total visible
                // until the server responds, avoiding stale rapid requests piling up.
                delay(250)
                repository.quote(gb, seats, months)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                null
            }
            state.update { it.copy(shop = it.shop.copy(quote = quote, quoting = false)) }
        }
    }

    fun buy(order: PurchaseOrder) {
        accounts.perform {
            val account = checkNotNull(state.value.account)
            val session = repository.buy(account, order)
            accounts.saveSession(session)
            state.update { it.copy(shop = it.shop.copy(notice = R.string.purchase_success)) }
            accounts.reloadIfActive()
            load()
        }
    }

    fun loadTurquoise() {
        val account = state.value.account ?: return
        scope.launch {
            val addon = try {
                repository.turquoise(account)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                null
            } ?: return@launch
            if (state.value.account?.token == account.token) {
                state.update { it.copy(shop = it.shop.copy(turquoise = addon)) }
            }
        }
    }

    /** Buys a Turquoise add-on, reusing the idempotency key of an unfinished
     *  request for the same size. */
    fun buyTurquoise(gb: Int) {
        accounts.perform {
            val account = checkNotNull(state.value.account)
            // The key is reused only for the same size. A failed purchase skips the reset below,
            // so retrying that size sends the same key; a different size gets a fresh key.
            val idempotencyKey = turquoiseRequest
                ?.takeIf { it.first == gb }
                ?.second
                ?: UUID.randomUUID().toString().also { turquoiseRequest = gb to it }
            val (session, addon) = repository.buyTurquoise(account, gb, idempotencyKey)
            // Cleared only after success, so the next purchase of any size gets a new key.
            turquoiseRequest = null
            accounts.saveSession(session)
            state.update { it.copy(shop = it.shop.copy(notice = R.string.turquoise_bought, turquoise = addon)) }
            accounts.refreshInOperation()
        }
    }

    fun setAutoRenew(enabled: Boolean) {
        accounts.perform {
            val account = checkNotNull(state.value.account)
            val updated = repository.setAutoRenew(account, enabled)
            accounts.saveSession(updated)
        }
    }

    fun redeem(code: String) {
        accounts.perform {
            val account = checkNotNull(state.value.account)
            val (session, redemption) = repository.redeem(account, code)
            accounts.saveSession(session)
            state.update { it.copy(shop = it.shop.copy(redeemed = redemption)) }
            // Only plan redemptions need the account reloaded.
            if (redemption.isPlan) accounts.reloadIfActive()
            load()
        }
    }

    fun clearRedeemed() {
        state.update { it.copy(shop = it.shop.copy(redeemed = null)) }
    }

    fun createInvoice(chain: String, sang: Long) {
        accounts.perform {
            val account = checkNotNull(state.value.account)
            // The pending key is reused only when user, chain and amount all match; changing any
            // of them starts a new request.
            val request = invoiceRequest
                ?.takeIf { it.owner == account.user.id && it.chain == chain && it.amount == sang }
                ?: InvoiceRequest(
                    owner = account.user.id,
                    chain = chain,
                    amount = sang,
                    key = UUID.randomUUID().toString()
                ).also { invoiceRequest = it }
            val invoice = repository.createInvoice(account, chain, sang, request.key)
            invoiceRequest = null
            state.update {
                it.copy(shop = it.shop.copy(invoices = it.shop.invoices.upsert(invoice), openInvoice = invoice.id))
            }
        }
    }

    fun refreshInvoice(id: String) {
        val account = state.value.account ?: return
        scope.launch {
            // Captured before the request so a change from unpaid to paid can be told apart from
            // an invoice that was already paid.
            val previous = state.value.shop.invoices.firstOrNull { it.id == id }
            val invoice = try {
                repository.invoice(account, id)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                // Only unauthorized failures for the still-current account are reported; other
                // failures are dropped silently.
                if (state.value.account?.token == account.token && failure is AccountFailure && failure.unauthorized) {
                    accounts.fail(failure)
                }
                return@launch
            }
            if (state.value.account?.token != account.token) return@launch
            state.update { it.copy(shop = it.shop.copy(invoices = it.shop.invoices.upsert(invoice))) }
            if (invoice.paid && previous?.paid != true) {
                // A newly paid invoice changes the balance; refresh the account and the shop.
                accounts.refresh()
                load()
            }
        }
    }

    fun cancelInvoice(id: String) {
        accounts.perform {
            val account = checkNotNull(state.value.account)
            val invoice = repository.cancelInvoice(account, id)
            state.update { it.copy(shop = it.shop.copy(invoices = it.shop.invoices.upsert(invoice))) }
        }
    }

    fun setDisplayCurrency(code: String?) {
        val editor = preferences.edit()
        // A null code removes the stored choice instead of storing an empty value.
        if (code == null) editor.remove("display_currency")
        else editor.putString("display_currency", code)
        editor.apply()
        state.update { it.copy(shop = it.shop.copy(displayCurrency = code)) }
    }

    /** Quotes a plan change; any failure leaves a null quote and marks the change
     *  as failed. */
    fun quoteChange(order: PurchaseOrder) {
        val account = state.value.account ?: return
        changeJob?.cancel()
        // The previous quote is cleared first so a stale change quote is never shown beside the
        // new order.
        state.update { it.copy(shop = it.shop.copy(change = null, changing = true, changeFailed = false)) }
        changeJob = scope.launch {
            val quote = try {
                repository.changeQuote(account, order)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                null
            }
            state.update {
                it.copy(shop = it.shop.copy(change = quote, changing = false, changeFailed = quote == null))
            }
        }
    }

    fun clearChange() {
        // Cancelling first stops a pending quote from repopulating the state just cleared.
        changeJob?.cancel()
        state.update {
            it.copy(shop = it.shop.copy(change = null, changing = false, changeFailed = false))
        }
    }

    fun clearNotice() {
        state.update { it.copy(shop = it.shop.copy(notice = null)) }
    }

    fun consumeOpenInvoice() {
        state.update { it.copy(shop = it.shop.copy(openInvoice = null)) }
    }

    private data class InvoiceRequest(
        val owner: String,
        val chain: String,
        val amount: Long,
        val key: String
    )
}
