package net.veldevel.android

import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Duration
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.veldevel.android.account.AccountApi
import net.veldevel.android.account.AccountFailure
import net.veldevel.android.account.AccountSession
import net.veldevel.android.subscription.Invoice
import net.veldevel.android.subscription.PurchaseOrder
import net.veldevel.android.subscription.ShopGateway
import net.veldevel.android.subscription.ShopRepository
import net.veldevel.standin.ApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The shop jobs through AppModel (ShopController over ShopRepository over AccountApi, as
 * ClientDependencies.create joins them) against the in-process API stand-in, which bills unpaid.
 */
@RunWith(RobolectricTestRunner::class)
class ShopJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the pollInvoice coroutines. The SupervisorJob keeps one failed child from cancelling
     * the others. On Dispatchers.Main, launched work only moves while until idles the main looper.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Every store from newModel is kept, including the restarts in
     * displayCurrencyKeptAcrossRestarts, so that tearDown can clear them all.
     */
    private val stores = mutableListOf<ViewModelStore>()
    private lateinit var standIn: ApiStandIn
    private lateinit var model: AppModel

    /**
     * A getter, so each read sees the current state rather than a snapshot.
     */
    private val shop get() = model.state.value.shop

    @Before
    fun setUp() {
        Host.install()
        standIn = ApiStandIn.start()
        model = newModel()
    }

    @After
    fun tearDown() {
        // Stops any poll still running so that it cannot outlive the test.
        scope.cancel()
        // Clearing a ViewModelStore clears each model it holds.
        stores.forEach { it.clear() }
        standIn.stop()
    }

    /** A fresh AppModel (an app start) on [dependencies], once its start-up load is done. */
    private fun newModel(dependencies: ClientDependencies = ClientDependencies.create(app)): AppModel {
        val store = ViewModelStore().also { stores += it }
        // The factory ignores modelClass and always builds AppModel on the given dependencies, so
        // it may only be asked for AppModel.
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AppModel(app, dependencies) as T
        }
        return ViewModelProvider(store, factory)[AppModel::class.java].also { started ->
            until { !started.state.value.loading }
        }
    }

    /** Runs the main looper (its clock too) until [done]. */
    private fun until(done: () -> Boolean) {
        // The 20-second limit is wall-clock time. Each round moves the main looper's clock on by
        // 50 ms, then sleeps 10 ms of real time so that work off the main thread can go on.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; state ${model.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * The tests treat accountBusy as the flag that sign-up and every shop action raise while they
     * run.
     */
    private fun settled() = until { !model.state.value.accountBusy }

    private fun signedUp(name: String): AccountSession {
        model.signUp(name, PASSWORD, "$name@example.org")
        settled()
        // On failure, the message carries the state's error resource.
        return checkNotNull(model.state.value.account) { "sign-up failed: ${model.state.value.error}" }
    }

    private fun loaded() {
        model.loadShop()
        until { !shop.loading }
    }

    /** Creates a top-up invoice through the model; returns it as the state holds it. */
    private fun invoiceFor(chain: String, sang: Long): Invoice {
        model.createInvoice(chain, sang)
        settled()
        // openInvoice holds the id of the invoice just created. first throws if no invoice
        // matches.
        return shop.invoices.first { it.id == shop.openInvoice }
    }

    @Test
    fun plansAndCustomQuote() {
        loaded()
        val catalog = shop.catalog!!
        assertEquals(listOf("free", "monthly", "family"), catalog.plans.map { it.id })
        assertEquals(listOf(1, 3, 12), catalog.periods)
        assertTrue(shop.currencies.any { it.code == "USD" && it.priced })
        model.quote(20, 2, 3)
        until { !shop.quoting }
        // 2 steps of 200 + one extra device at 300 = 700 a month; 3 months less 10 %.
        assertEquals(700L, shop.quote!!.monthlySang)
        // 700 × 3 = 2,100, less 210 (10 %) = 1,890.
        assertEquals(1_890L, shop.quote!!.totalSang)
        // Checks the catalogue's own custom pricing against the server's quote for the same 20 and
        // 2.
        assertEquals(catalog.custom!!.monthlySang(20, 2), shop.quote!!.monthlySang)
        // Out of range: the card shows no quote; the server's code maps to "invalid choice".
        model.quote(505, 2, 3)
        until { !shop.quoting }
        assertNull(shop.quote)
        // A separate repository, called directly, exposes the thrown AccountFailure that the model
        // turns into state.
        val repository = ClientDependencies.create(app).shop
        // 505 is outside the custom range; 2 months is not one of the catalogue's periods 1, 3 and
        // 12.
        for ((gb, months, code) in listOf(Triple(505, 3, "invalid_custom_plan"), Triple(20, 2, "invalid_period"))) {
            val failure = assertThrows(AccountFailure::class.java) { runBlocking { repository.quote(gb, 2, months) } }
            assertEquals(code, failure.code)
            // Both server codes map to one string resource.
            assertEquals(R.string.err_invalid_choice, failure.resource)
        }
    }

    @Test
    fun buyPlanNeedsCredit() {
        signedUp("ann")
        // The same order object, with the same key, is sent both times.
        val order = PurchaseOrder("monthly", 3, autoRenew = true, key = UUID.randomUUID().toString())
        model.buy(order)
        settled()
        assertEquals(R.string.err_insufficient_sang, model.state.value.error)
        assertFalse(model.state.value.account!!.user.subscriptionActive)
        // Test code alone credits the account; then the same order goes through.
        standIn.data.change("ann") { it.sang = 3_000 }
        model.buy(order)
        settled()
        assertNull(model.state.value.error)
        assertEquals(R.string.purchase_success, shop.notice)
        val user = model.state.value.account!!.user
        assertEquals("monthly", user.planId)
        assertTrue(user.paidPlanActive && user.autoRenew)
        // 3,000 credited less the price leaves 300, so three months of monthly cost 2,700 here.
        assertEquals(300L, user.sang)
    }

    @Test
    fun autoRenew() {
        signedUp("ben")
        model.setAutoRenew(true)
        settled()
        assertTrue(model.state.value.account!!.user.autoRenew)
        model.setAutoRenew(false)
        settled()
        assertFalse(model.state.value.account!!.user.autoRenew)
        // change returns its block's value, so this reads the stored flag and checks that the
        // server agrees.
        assertFalse(standIn.data.change("ben") { it.autoRenew })
    }

    @Test
    fun displayCurrencyKeptAcrossRestarts() {
        model.setDisplayCurrency("EUR")
        // setDisplayCurrency shows in the state at once, with no wait.
        assertEquals("EUR", shop.displayCurrency)
        // Each newModel stands for an app restart on fresh dependencies, so the value must come
        // from storage. model itself is not reassigned, so shop still reads the first model.
        assertEquals("EUR", newModel().state.value.shop.displayCurrency)
        model.setDisplayCurrency(null)
        // null clears the stored choice.
        assertNull(newModel().state.value.shop.displayCurrency)
    }

    @Test
    fun topUpInvoice() {
        signedUp("cat")
        loaded()
        assertTrue(shop.methods.any { it.chain == "BTC" })
        val invoice = invoiceFor("BTC", 6_000)
        assertEquals("pending", invoice.status)
        assertEquals("0.001", invoice.amount)
        assertEquals("bitcoin:${invoice.address}?amount=0.001", invoice.uri)
        // The invoice page's QR code carries the payment URI (polling: invoicePollingFollowsOpen).
        QRCodeWriter().encode(invoice.uri, BarcodeFormat.QR_CODE, 0, 0)
        model.cancelInvoice(invoice.id)
        settled()
        // A cancelled invoice stays in the list, closed.
        assertFalse(shop.invoices.single().open)
        // Outside the method's range the server refuses and no invoice is made.
        model.createInvoice("BTC", 100)
        settled()
        assertEquals(R.string.err_amount_range, model.state.value.error)
        // The refused request adds nothing, so the cancelled invoice is the only one.
        assertEquals(1, shop.invoices.size)
    }

    @Test
    fun historyLists() {
        signedUp("dan")
        // Made behind the model's back, so it shows only after loaded fetches the history again.
        AccountApi(app).createInvoice(model.state.value.account!!, "XMR", 1_500, UUID.randomUUID().toString())
        loaded()
        assertEquals(listOf(1_500L), shop.invoices.map { it.sangAmount })
        assertTrue(shop.ledger.isEmpty())
    }

    @Test
    fun redeemRefused() {
        signedUp("eve")
        model.redeem("ABCD-EFGH-JKLM-NPQR")
        settled()
        assertEquals(R.string.err_code_invalid, model.state.value.error)
        assertNull(shop.redeemed)
        // The screen's guard: only a full code of the alphabet may be sent.
        assertFalse(isCompleteCode(formatCode("")))
        // The 1 and 0 in the last group keep this from counting as complete.
        assertFalse(isCompleteCode(formatCode("abcd efgh jklm np10")))
        assertEquals("ABCD-EFGH-JKLM-NPQR", formatCode("abcd efgh-jklm npqr"))
    }

    @Test
    fun turquoiseRefusedUnpaid() {
        signedUp("fay")
        model.loadTurquoise()
        // This load raises no busy flag, so the wait is on turquoise itself.
        until { shop.turquoise != null }
        assertTrue(shop.turquoise!!.enabled)
        assertFalse(shop.turquoise!!.subscribed)
        model.buyTurquoise(10)
        settled()
        assertEquals(R.string.err_turquoise_needs_plan, model.state.value.error)
        assertEquals(0L, standIn.data.change("fay") { it.turqQuotaBytes })
    }

    @Test
    fun invoicePollingFollowsOpen() {
        // The same wiring, with the invoice reads counted.
        val api = AccountApi(app)
        val polls = AtomicInteger()
        // Kotlin delegation forwards every ShopGateway call to api, except invoice, which also
        // counts.
        val counting = object : ShopGateway by api {
            override fun invoice(session: AccountSession, id: String) =
                api.invoice(session, id).also { polls.incrementAndGet() }
        }
        val base = ClientDependencies.create(app)
        // The dependencies are the same as create's, except for the shop repository. The setUp
        // model stays in its store until tearDown.
        model = newModel(ClientDependencies(base.policy, base.profiles, base.accounts, ShopRepository(counting),
            base.shopPreferences, base.tunnel, base.installedApps))
        signedUp("gus")
        val open = invoiceFor("LTC", 800)
        val poll = scope.launch { pollInvoice(open, model) }
        // The first read comes soon after launch, the next one a poll interval later; until moves
        // the looper clock forward in between.
        until { polls.get() == 1 }
        until { polls.get() == 2 } // eight seconds on
        model.cancelInvoice(open.id)
        settled()
        // The remaining checks concern a poll started on an invoice that is already closed.
        poll.cancel()
        val closed = shop.invoices.single()
        assertFalse(closed.open)
        val stopped = scope.launch { pollInvoice(closed, model) }
        until { stopped.isCompleted }
        // Twenty more seconds of looper time bring no further read, so the count stays at the
        // earlier 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(2, polls.get())
    }

    @Test
    fun invoiceUpsert() {
        signedUp("hal")
        val first = invoiceFor("BTC", 6_000)
        val second = invoiceFor("XMR", 1_500)
        // A new invoice goes in front; an updated one keeps its place.
        assertEquals(listOf(second.id, first.id), shop.invoices.map { it.id })
        model.cancelInvoice(first.id)
        settled()
        // Cancelling updates the first invoice in place, so the order is unchanged.
        assertEquals(listOf(second.id, first.id), shop.invoices.map { it.id })
        assertEquals(listOf(true, false), shop.invoices.map { it.open })
    }
}
