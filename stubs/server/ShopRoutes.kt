/*
 * The API stand-in's shop endpoints (see ApiStandIn.kt): the plan catalogue with its custom offer
 * and quotes, currencies and rates, payment methods, top-up invoices, the credit ledger, plan
 * purchase and change quote, auto-renewal, redeem codes and the Turquoise add-on. The reply
 * fields are those subscription/SubscriptionApi.kt and SubscriptionModels.kt read; errors are
 * `{"error": code}` with the codes account/AccountFailure.kt maps for these paths (never 401).
 *
 * Billing answers unpaid: invoices stay pending until they expire or are cancelled, and a purchase
 * needs sang on the account, which no endpoint gives but a redeem code: only test code (through
 * [ApiStandIn.data]) can credit an account, add a code or make an account paid. The ledger lists
 * every change of an account's sang (StandInAccount.credit), newest first; a code is redeemed once.
 * Addresses are made-up strings in no coin's format.
 */
package net.veldevel.standin

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

private const val V1 = "/api/v1"

/** Bytes in the catalogue's gigabyte (decimal, as the app reads quota_bytes). */
private const val GB = 1_000_000_000L

/** A top-up invoice's lifetime in seconds. */
private const val INVOICE_SECONDS = 30 * 60L

private class StandInPlan(val id: String, val name: String, val gb: Long, val seats: Int?, val prices: Map<Int, Long>)

private class StandInMethod(
    val chain: String,
    val name: String,
    val sangPerUnit: String,
    val decimals: Int,
    val scheme: String,
    val minSang: Long? = null,
    val maxSang: Long? = null,
    val currencyPerSang: String? = null,
)

private class StandInInvoice(
    val id: String,
    val accountId: String,
    val key: String,
    val method: StandInMethod,
    val sang: Long,
    val amount: String,
    val address: String,
) {
    val createdAt = nowSeconds()
    val expiresAt = createdAt + INVOICE_SECONDS
    var status = "pending"
}

internal fun ApiStandIn.shopRoutes() {
    val data = data

    val plans = listOf(
        StandInPlan("free", "Free", 0, null, mapOf(1 to 0L)),
        StandInPlan("monthly", "Standard", 50, 1, mapOf(1 to 1_000L, 3 to 2_700L, 12 to 9_600L)),
        StandInPlan("family", "Family", 200, 5, mapOf(1 to 3_000L, 3 to 8_100L, 12 to 28_800L)),
    )
    // The custom offer: 10..500 GB in steps of 10, 1..10 devices (1 included), 1/3/12 months.
    val gbRange = 10..500
    val gbStep = 10
    val seatRange = 1..10
    val seatsIncluded = 1
    val sangPerStep = 200L
    val cheapUpToGb = 100
    val sangPerStepAfter = 150L
    val sangPerExtraSeat = 300L
    val discounts = mapOf(1 to 0, 3 to 10, 12 to 20)

    val currencies = JSONArray()
        .put(currency("USD", "fiat", "US Dollar", "100", "0.01"))
        .put(currency("EUR", "fiat", "Euro", "110", null))
        .put(currency("IRT", "fiat", "Toman", "0.002", "500"))
        .put(currency("BTC", "crypto", "Bitcoin", "6000000", null))
        .put(currency("DOGE", "crypto", "Dogecoin", null, null))
    val methods = listOf(
        StandInMethod("BTC", "Bitcoin", "6000000", 8, "bitcoin", minSang = 500, maxSang = 5_000_000),
        StandInMethod("XMR", "Monero", "15000", 12, "monero", minSang = 100),
        StandInMethod("LTC", "Litecoin", "8000", 8, "litecoin"),
        StandInMethod("USDT_ERC20", "Tether (ERC-20)", "100", 6, "ethereum", 1_000, 1_000_000, "0.01"),
    )
    // Turquoise: bought per GB by accounts with a plan.
    val turqSangPerGb = 40L
    val turqGb = 5..100

    val invoices = LinkedHashMap<String, StandInInvoice>()
    /** Idempotency keys of purchases already made, per account. */
    val purchased = HashSet<String>()

    fun intQuery(call: Call, name: String): Int =
        call.query[name]?.toIntOrNull() ?: throw Refusal(400, "invalid_number")

    /** Monthly and total price of a custom plan, range-checked. */
    fun customQuote(gb: Int, seats: Int, months: Int): JSONObject {
        if (gb !in gbRange || (gb - gbRange.first) % gbStep != 0 || seats !in seatRange) {
            throw Refusal(400, "invalid_custom_plan")
        }
        val discountPct = discounts[months] ?: throw Refusal(400, "invalid_period")
        val steps = gb / gbStep
        val cheapSteps = minOf(steps, cheapUpToGb / gbStep)
        val storage = cheapSteps * sangPerStep + (steps - cheapSteps) * sangPerStepAfter
        val extraSeats = maxOf(0, seats - seatsIncluded)
        val seatSang = extraSeats * sangPerExtraSeat
        val monthly = storage + seatSang
        val subtotal = monthly * months
        val discount = subtotal * discountPct / 100
        return JSONObject()
            .put("quotaGb", gb).put("seats", seats).put("months", months)
            .put("storageSang", storage).put("extraSeats", extraSeats).put("seatSang", seatSang)
            .put("monthlySang", monthly).put("subtotalSang", subtotal)
            .put("discountPct", discountPct.toDouble()).put("discountSang", discount)
            .put("totalSang", subtotal - discount).put("totalQuotaGb", gb * months)
    }

    /** What an order costs: (price, quota GB per month, seats). */
    fun price(planId: String, months: Int, gb: Int, seats: Int): Triple<Long, Long, Int?> {
        if (planId == "custom") {
            return Triple(customQuote(gb, seats, months).getLong("totalSang"), gb.toLong(), seats)
        }
        val plan = plans.firstOrNull { it.id == planId } ?: throw Refusal(404, "not_found")
        val sang = plan.prices[months] ?: throw Refusal(400, "invalid_period")
        return Triple(sang, plan.gb, plan.seats)
    }

    /** The share of a paid plan's term still to run, in percent (0 without a paid plan). */
    fun remainingPct(account: StandInAccount): Int {
        if (!account.subscriptionActive || account.paidSang <= 0 || account.months <= 0) return 0
        return ((account.expiresAt - nowSeconds()) * 100 / (account.months * 30 * DAY)).toInt().coerceIn(0, 100)
    }

    fun invoiceJson(invoice: StandInInvoice): JSONObject {
        if (invoice.status == "pending" && nowSeconds() >= invoice.expiresAt) invoice.status = "expired"
        return JSONObject()
            .put("id", invoice.id)
            .put("chain", invoice.method.chain)
            .put("sangAmount", invoice.sang)
            .put("amount", invoice.amount)
            .put("sangPerUnit", invoice.method.sangPerUnit)
            .put("address", invoice.address)
            .put("status", invoice.status)
            .put("createdAt", invoice.createdAt)
            .put("expiresAt", invoice.expiresAt)
            .put("seenConfirmations", 0)
            .put("requiredConfirmations", 2)
            .put("uri", "${invoice.method.scheme}:${invoice.address}?amount=${invoice.amount}")
    }

    fun ownInvoice(call: Call): StandInInvoice =
        invoices[call.param("id")]?.takeIf { it.accountId == call.session!!.accountId }
            ?: throw Refusal(404, "not_found")

    fun turquoiseJson(account: StandInAccount): JSONObject = JSONObject()
        .put("enabled", true)
        .put("sangPerGb", turqSangPerGb)
        .put("gbMin", turqGb.first)
        .put("gbMax", turqGb.last)
        .put("quotaBytes", account.turqQuotaBytes)
        .put("usedBytes", account.turqUsedBytes)
        .put("remainingBytes", maxOf(0, account.turqQuotaBytes - account.turqUsedBytes))
        .put("subscribed", account.subscriptionActive)

    // Catalogue, quotes, rates.

    route("GET", "$V1/plans") {
        JSONObject()
            .put("plans", JSONArray(plans.map { plan ->
                val monthly = plan.prices[1] ?: 0
                JSONObject()
                    .put("id", plan.id)
                    .put("name", plan.name)
                    .put("quota_bytes", plan.gb * GB)
                    .put("seats", plan.seats ?: JSONObject.NULL)
                    .put("prices", JSONArray(plan.prices.map { (months, sang) ->
                        val full = monthly * months
                        JSONObject().put("months", months).put("sang", sang)
                            .put("discountPct", if (full > 0) 1.0 - sang.toDouble() / full else 0.0)
                    }))
            }))
            .put("custom", JSONObject()
                .put("enabled", true)
                .put("quotaGb", JSONObject().put("min", gbRange.first).put("max", gbRange.last).put("step", gbStep))
                .put("seats", JSONObject().put("min", seatRange.first).put("max", seatRange.last)
                    .put("included", seatsIncluded))
                .put("pricing", JSONObject().put("sangPerStep", sangPerStep).put("cheapUpToGb", cheapUpToGb)
                    .put("sangPerStepAfter", sangPerStepAfter).put("sangPerExtraSeat", sangPerExtraSeat))
                .put("discountsPct", JSONObject().apply { discounts.forEach { (m, pct) -> put("$m", pct) } })
                .put("months", JSONArray(discounts.keys.toList())))
    }

    route("GET", "$V1/plans/custom/quote") { call ->
        customQuote(intQuery(call, "quota_gb"), intQuery(call, "seats"), intQuery(call, "months"))
    }

    route("GET", "$V1/currencies") { currencies }

    route("GET", "$V1/payments/methods", auth = true) {
        JSONObject().put("methods", JSONArray(methods.map { method ->
            JSONObject()
                .put("chain", method.chain)
                .put("name", method.name)
                .put("sangPerUnit", method.sangPerUnit)
                .putOpt("minSang", method.minSang)
                .putOpt("maxSang", method.maxSang)
                .putOpt("currencyPerSang", method.currencyPerSang)
        }))
    }

    // Invoices: created pending, never paid; pending until cancelled or expired.

    route("GET", "$V1/payments/invoices", auth = true) { call ->
        val id = call.session!!.accountId
        JSONArray(invoices.values.filter { it.accountId == id }.reversed().map(::invoiceJson))
    }

    route("POST", "$V1/payments/invoices", auth = true) { call ->
        val accountId = call.session!!.accountId
        val key = call.json.optString("idempotency_key")
        invoices.values.firstOrNull { key.isNotEmpty() && it.accountId == accountId && it.key == key }
            ?.let { return@route invoiceJson(it) }
        val method = methods.firstOrNull { it.chain == call.json.optString("chain") }
            ?: throw Refusal(400, "payment_method_unavailable")
        val sang = call.json.optLong("sang_amount")
        if (sang <= 0 || (method.minSang != null && sang < method.minSang) ||
            (method.maxSang != null && sang > method.maxSang)
        ) throw Refusal(400, "payment_amount_range")
        val amount = BigDecimal(sang).divide(BigDecimal(method.sangPerUnit), method.decimals, RoundingMode.UP)
            .stripTrailingZeros().toPlainString()
        val id = data.hexId()
        val invoice = StandInInvoice(id, accountId, key, method, sang, amount, "standin-${method.chain.lowercase()}-$id")
        invoices[id] = invoice
        invoiceJson(invoice)
    }

    route("GET", "$V1/payments/invoices/{id}", auth = true) { call -> invoiceJson(ownInvoice(call)) }

    route("POST", "$V1/payments/invoices/{id}/cancel", auth = true) { call ->
        val invoice = ownInvoice(call)
        if (invoice.status == "pending") invoice.status = "expired"
        invoiceJson(invoice)
    }

    route("GET", "$V1/credits/ledger", auth = true) { call ->
        JSONArray(account(call).ledger.reversed().map {
            JSONObject().put("delta", it.delta).put("balance", it.balance).put("reason", it.reason).put("created_at", it.createdAt)
        })
    }

    // Plans: purchase, change quote, renewal.

    route("POST", "$V1/plans/purchase", auth = true) { call ->
        val account = account(call)
        val body = call.json
        val key = "${account.id}:${body.optString("idempotency_key")}"
        if (key in purchased) return@route userJson(account)
        val months = body.optInt("months")
        val planId = body.optString("plan_id")
        val (price, gb, seats) = price(planId, months, body.optInt("quota_gb"), body.optInt("seats"))
        val refund = account.paidSang * remainingPct(account) / 100
        val due = maxOf(0, price - refund)
        if (due > account.sang) throw Refusal(402, "insufficient_sang")
        account.credit(-due, if (planId == "custom") "custom:$gb" else "plan:$planId")
        account.planId = planId
        account.months = months
        account.seats = seats
        account.quotaBytes = gb * months * GB
        account.usedBytes = 0
        account.paidSang = price
        account.autoRenew = body.optBoolean("auto_renew")
        account.expiresAt = nowSeconds() + months * 30 * DAY
        purchased += key
        userJson(account)
    }

    route("GET", "$V1/plans/change/quote", auth = true) { call ->
        val account = account(call)
        val (price, _, _) = price(
            call.query["plan_id"].orEmpty(), intQuery(call, "months"),
            call.query["quota_gb"]?.toIntOrNull() ?: 0, call.query["seats"]?.toIntOrNull() ?: 0,
        )
        val remaining = remainingPct(account)
        val refund = account.paidSang * remaining / 100
        JSONObject()
            .put("active", remaining > 0)
            .put("paidSang", account.paidSang)
            .put("remainingPct", remaining)
            .put("refundPct", remaining)
            .put("refundSang", refund)
            .put("priceSang", price)
            .put("netSang", maxOf(0, price - refund))
            .put("balanceSang", account.sang)
    }

    route("POST", "$V1/plans/renewal", auth = true) { call ->
        val account = account(call)
        account.autoRenew = call.json.optBoolean("auto_renew")
        userJson(account)
    }

    // Redeem codes: each credits its sang once.

    route("POST", "$V1/redeem", auth = true) { call ->
        val account = account(call)
        val code = data.codes[call.json.optString("code").trim().uppercase()] ?: throw Refusal(400, "invalid_code")
        if (code.redeemedBy != null) throw Refusal(400, "code_used")
        code.redeemedBy = account.id
        account.credit(code.sang, "redeem_code")
        userJson(account).put("redeemed", JSONObject().put("kind", "sang").put("sang", code.sang))
    }

    // The Turquoise add-on.

    route("GET", "$V1/addons/turquoise", auth = true) { call -> turquoiseJson(account(call)) }

    route("POST", "$V1/addons/turquoise/buy", auth = true) { call ->
        val account = account(call)
        if (!account.subscriptionActive) throw Refusal(403, "subscription_required")
        val key = "${account.id}:turquoise:${call.json.optString("idempotency_key")}"
        if (key !in purchased) {
            val gb = call.json.optInt("gb")
            if (gb !in turqGb) throw Refusal(400, "invalid_turquoise_amount")
            if (gb * turqSangPerGb > account.sang) throw Refusal(402, "insufficient_sang")
            account.credit(-gb * turqSangPerGb, "turquoise:$gb")
            account.turqQuotaBytes += gb * GB
            purchased += key
        }
        userJson(account).put("turquoise", turquoiseJson(account))
    }
}

private fun currency(code: String, kind: String, name: String, sangPerUnit: String?, currencyPerSang: String?) =
    JSONObject()
        .put("code", code)
        .put("kind", kind)
        .put("name", name)
        .put("sangPerUnit", sangPerUnit ?: JSONObject.NULL)
        .put("currencyPerSang", currencyPerSang ?: JSONObject.NULL)
