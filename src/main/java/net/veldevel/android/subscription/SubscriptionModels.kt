/*
 * Turns JSON payloads into subscription models and formats sang amounts as currency or crypto
 * strings. The JSON helpers below treat an absent key and a JSON null alike, returning null.
 * parseCatalog reads the plans first and then the custom offer, which it keeps only if its ranges
 * pass validation. When the offer is kept, each plan goes through savingsFor, which overwrites the
 * discounts it was sent with discounts measured against the offer's baseline. Currency and crypto
 * amounts both get their per-sang price from unitCurrencyPrice.
 */
package net.veldevel.android.subscription

import org.json.JSONArray
import org.json.JSONObject

/** Fills each price's discount against the custom offer's monthly baseline for the plan's quota and seats. */
fun CustomOffer.savingsFor(plan: Plan): Plan {
    val seats = plan.seats ?: return plan
    // Rounds bytes to the nearest decimal gigabyte, so 1_500_000_000 becomes 2; a plan under half
    // a gigabyte rounds to 0 and is returned unchanged.
    val gb = Math.round(plan.quotaBytes / 1_000_000_000.0).toInt()
    if (gb <= 0) return plan
    val baseline = baselineMonthlySang(gb, seats)
    if (baseline <= 0) return plan
    val prices = plan.prices.map { p ->
        if (p.sang <= 0) p
        else {
            // The price is compared with the baseline over the same number of months, and the
            // result is clamped so a dearer price gives 0. For example, sang 900 for 3 months
            // against a baseline of 400 gives 1 - 900/1200 = 0.25, which is 25.0.
            val pct = maxOf(0.0, 1.0 - p.sang.toDouble() / (p.months * baseline)) * 100
            p.copy(discountPct = pct)
        }
    }
    return plan.copy(prices = prices)
}

/** Floors a percentage, tolerating float error just below a whole number. */
internal fun pctFloor(value: Double): Int {
    // Without the epsilon, a value such as 14.9999999 would floor to 14 instead of 15.
    return kotlin.math.floor(value + 1e-6).toInt()
}

internal fun parseRedemption(r: JSONObject): Redemption {
    // Any kind other than "plan" is read as a sang credit.
    return if (r.getString("kind") == "plan") {
        Redemption(planName = r.getString("planName"), months = r.getInt("months"))
    } else {
        Redemption(sang = r.getLong("sang"))
    }
}

/**
 * Returns null both for a missing key and for an explicit JSON null, where a plain getter would
 * throw.
 */
private fun JSONObject.longOrNull(key: String): Long? = if (isNull(key) || !has(key)) null else getLong(key)
private fun JSONObject.intOrNull(key: String): Int? = if (isNull(key) || !has(key)) null else getInt(key)
private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key) || !has(key)) null else getString(key)

private fun <T> JSONArray.map(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { transform(getJSONObject(it)) }

internal fun parseCatalog(root: JSONObject): Catalog {
    val plans = root.getJSONArray("plans").map { o ->
        Plan(
            id = o.getString("id"),
            name = o.getString("name"),
            quotaBytes = o.getLong("quota_bytes"),
            seats = o.intOrNull("seats"),
            prices = o.getJSONArray("prices").map { p ->
                PlanPrice(
                    months = p.getInt("months"),
                    sang = p.getLong("sang"),
                    discountPct = p.optDouble("discountPct", 0.0) * 100.0,
                )
            },
        )
    }
    val c = root.optJSONObject("custom")
    var custom: CustomOffer? = null
    if (c != null && c.optBoolean("enabled")) {
        val quotaGb = c.getJSONObject("quotaGb")
        val seats = c.getJSONObject("seats")
        val pricing = c.getJSONObject("pricing")
        val discountsPct = c.getJSONObject("discountsPct")

        val min = quotaGb.getInt("min")
        val max = quotaGb.getInt("max")
        val step = quotaGb.getInt("step")
        val seatMin = seats.getInt("min")
        val seatMax = seats.getInt("max")
        val seatIncluded = seats.getInt("included")

        val monthsJson = c.getJSONArray("months")
        val months = (0 until monthsJson.length()).map { monthsJson.getInt(it) }

        // Each key is parsed as an Int, and a key that is not an integer throws
        // NumberFormatException.
        val discountMap = discountsPct.keys().asSequence().associate { key ->
            key.toInt() to discountsPct.getDouble(key)
        }

        val sangPerStep = pricing.getLong("sangPerStep")
        val cheapUpToGb = pricing.getInt("cheapUpToGb")
        val sangPerStepAfter = pricing.getLong("sangPerStepAfter")
        val sangPerExtraSeat = pricing.getLong("sangPerExtraSeat")

        val parsed = CustomOffer(min, max, step, seatMin, seatMax, seatIncluded,
            months, discountMap, sangPerStep, cheapUpToGb, sangPerStepAfter, sangPerExtraSeat)
        // An offer with a non-positive step or an inverted range is dropped, and the plans keep
        // the discounts parsed above.
        if (parsed.stepGb > 0 && parsed.minGb <= parsed.maxGb && parsed.minSeats <= parsed.maxSeats) {
            custom = parsed
        }
    }
    val resolvedPlans =
        if (custom != null) plans.map { plan -> custom.savingsFor(plan) } else plans
    return Catalog(resolvedPlans, custom)
}

internal fun parseQuote(q: JSONObject): Quote = Quote(
    quotaGb = q.getInt("quotaGb"),
    seats = q.getInt("seats"),
    months = q.getInt("months"),
    storageSang = q.getLong("storageSang"),
    extraSeats = q.getInt("extraSeats"),
    seatSang = q.getLong("seatSang"),
    monthlySang = q.getLong("monthlySang"),
    subtotalSang = q.getLong("subtotalSang"),
    discountPct = q.getDouble("discountPct"),
    discountSang = q.getLong("discountSang"),
    totalSang = q.getLong("totalSang"),
    totalQuotaGb = q.getInt("totalQuotaGb"),
)

internal fun parseCurrencies(a: JSONArray): List<Currency> = a.map {
    Currency(it.getString("code"), it.getString("kind"), it.getString("name"),
        it.stringOrNull("sangPerUnit"), it.stringOrNull("currencyPerSang"))
}

internal fun parseMethods(root: JSONObject): List<PayMethod> {
    val arr = root.getJSONArray("methods")
    return arr.map { m ->
        PayMethod(m.getString("chain"), m.getString("name"), m.getString("sangPerUnit"),
            m.longOrNull("minSang"), m.longOrNull("maxSang"), m.stringOrNull("currencyPerSang"))
    }
}

internal fun parseInvoice(i: JSONObject): Invoice = Invoice(
    id = i.getString("id"),
    chain = i.getString("chain"),
    sangAmount = i.getLong("sangAmount"),
    amount = i.getString("amount"),
    sangPerUnit = i.getString("sangPerUnit"),
    address = i.getString("address"),
    status = i.getString("status"),
    createdAt = i.getLong("createdAt"),
    expiresAt = i.getLong("expiresAt"),
    txid = i.stringOrNull("txid"),
    receivedAmount = i.stringOrNull("receivedAmount"),
    creditedSang = i.longOrNull("creditedSang"),
    seenConfirmations = i.intOrNull("seenConfirmations"),
    requiredConfirmations = i.intOrNull("requiredConfirmations"),
    uri = i.stringOrNull("uri"),
)

internal fun parseInvoices(a: JSONArray): List<Invoice> = a.map { parseInvoice(it) }

internal fun parseLedger(a: JSONArray): List<LedgerEntry> = a.map {
    LedgerEntry(it.getLong("delta"), it.getLong("balance"), it.getString("reason"), it.getLong("created_at"))
}

/** Price of one sang in the currency: the quoted price if parseable, else the inverse of a positive rate. */
internal fun unitCurrencyPrice(rate: String?, quoted: String?): java.math.BigDecimal? {
    quoted?.toBigDecimalOrNull()?.let { return it }
    // Only reached when quoted is absent or not a number. The inverse is rounded to two
    // significant digits, so rate "3" gives 0.33.
    return rate?.toBigDecimalOrNull()
        ?.takeIf { it.signum() > 0 }
        ?.let { java.math.BigDecimal.ONE.divide(it, java.math.MathContext(2, java.math.RoundingMode.HALF_UP)) }
}

internal fun priceInCurrency(sang: Long, currency: Currency?): String? {
    // When currency is null, both arguments are null and this returns early, so the !! below only
    // ever sees a non-null currency.
    val per = unitCurrencyPrice(currency?.sangPerUnit, currency?.currencyPerSang) ?: return null
    val value = per.multiply(java.math.BigDecimal(sang)).stripTrailingZeros()
    // The code is cut at its first underscore, so "USDT_ERC20" is shown as "USDT". For example, a
    // price of 0.33 times 10 sang prints "3.3 USDT".
    return "${value.toPlainString()} ${currency!!.code.substringBefore('_')}"
}

internal fun expectedCryptoAmount(
    sang: Long,
    rate: String,
    decimals: Int = 8,
    quoted: String? = null,
): String? {
    val per = unitCurrencyPrice(rate, quoted) ?: return null
    val exact = per.multiply(java.math.BigDecimal(sang)).stripTrailingZeros()
    // Returns null rather than rounding when the exact amount needs more fractional digits than
    // the chain allows.
    if (exact.scale() > decimals) return null
    // Pads the amount to the chain's scale, so 2.31 with 8 decimals gives "2.31000000".
    return exact.setScale(decimals).toPlainString()
}

/**
 * Unlisted chains fall back to 8 decimal places.
 */
internal fun cryptoDecimals(chain: String): Int = when (chain) {
    "USDT_ERC20" -> 6
    "ETH" -> 18
    "XMR" -> 12
    else -> 8
}

/**
 * Only priceSang and netSang are required; the other fields default to false or 0 when absent.
 */
internal fun parseChangeQuote(j: JSONObject): ChangeQuote = ChangeQuote(
    active = j.optBoolean("active"),
    paidSang = j.optLong("paidSang"),
    remainingPct = j.optInt("remainingPct"),
    refundPct = j.optInt("refundPct"),
    refundSang = j.optLong("refundSang"),
    priceSang = j.getLong("priceSang"),
    netSang = j.getLong("netSang"),
    balanceSang = j.optLong("balanceSang"),
)

internal fun parseTurquoise(j: JSONObject): TurquoiseAddon = TurquoiseAddon(
    enabled = j.getBoolean("enabled"),
    sangPerGb = j.getLong("sangPerGb"),
    gbMin = j.getInt("gbMin"),
    gbMax = j.getInt("gbMax"),
    quotaBytes = j.getLong("quotaBytes"),
    usedBytes = j.getLong("usedBytes"),
    remainingBytes = j.getLong("remainingBytes"),
    subscribed = j.getBoolean("subscribed"),
)
