/*
 * Wraps a shop gateway so every call runs on the given dispatcher. Load gathers five reads into
 * one snapshot in which each read holds its own success or failure. The other methods pass a
 * single gateway call straight through, so its exceptions reach the caller. The private capture
 * helper turns a thrown exception into a failed Result but rethrows cancellation.
 */
package net.veldevel.android.subscription

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.veldevel.android.account.AccountSession

/**
 * The shop's reads and purchases, each run on the [io] dispatcher.
 */
class ShopRepository(
    private val gateway: ShopGateway,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    suspend fun load(session: AccountSession?): ShopSnapshot = withContext(io) {
        // Every read is captured on its own, so one failed call doesn't cost
        // the others; without a session the account reads come back empty.
        val catalog = capture { gateway.catalog() }
        // The reads run one after another in this coroutine, not in parallel, so load takes the
        // sum of their times.
        val currencies = capture { gateway.currencies() }
        val payMethods = capture { session?.let { gateway.payMethods(it) } ?: emptyList() }
        val invoices = capture { session?.let { gateway.invoices(it) } ?: emptyList() }
        val ledger = capture { session?.let { gateway.ledger(it) } ?: emptyList() }
        ShopSnapshot(catalog, currencies, payMethods, invoices, ledger)
    }

    /**
     * Unlike load, this and the methods below wrap nothing, so a gateway failure is thrown to the
     * caller.
     */
    suspend fun quote(gb: Int, seats: Int, months: Int): Quote = withContext(io) {
        gateway.quote(gb, seats, months)
    }

    suspend fun buy(session: AccountSession, order: PurchaseOrder): AccountSession = withContext(io) {
        gateway.buy(session, order)
    }

    suspend fun turquoise(session: AccountSession): TurquoiseAddon = withContext(io) {
        gateway.turquoise(session)
    }

    suspend fun buyTurquoise(session: AccountSession, gb: Int, key: String) = withContext(io) {
        gateway.buyTurquoise(session, gb, key)
    }

    suspend fun setAutoRenew(session: AccountSession, enabled: Boolean) = withContext(io) {
        gateway.setAutoRenew(session, enabled)
    }

    suspend fun changeQuote(session: AccountSession, order: PurchaseOrder) = withContext(io) {
        gateway.changeQuote(session, order)
    }

    suspend fun redeem(session: AccountSession, code: String) = withContext(io) {
        gateway.redeem(session, code)
    }

    suspend fun invoice(session: AccountSession, id: String) = withContext(io) {
        gateway.invoice(session, id)
    }

    suspend fun cancelInvoice(session: AccountSession, id: String): Invoice = withContext(io) {
        gateway.cancelInvoice(session, id)
    }

    suspend fun createInvoice(session: AccountSession, chain: String, sang: Long, key: String) =
        withContext(io) { gateway.createInvoice(session, chain, sang, key) }
}

/** Runs [block] into a [Result], letting cancellation through. */
private inline fun <T> capture(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        // Rethrowing lets a cancelled load stop instead of finishing with a snapshot full of
        // failures; catching it below as a plain Exception would swallow the cancellation.
        throw e
    } catch (e: Exception) {
        // Only Exception is caught, so Errors still propagate out of load.
        Result.failure(e)
    }
