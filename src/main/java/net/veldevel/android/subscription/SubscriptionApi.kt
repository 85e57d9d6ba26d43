/*
 * Implements ShopGateway by turning each operation into one ApiClient request and parsing the JSON
 * reply into a model. Catalog, quote and currency lookups go out without a token; every other call
 * passes session.token. Calls that change the account (purchase, renewal toggle, add-on buy,
 * redeem) parse the user from the reply and fold it in with session.with. The caller therefore
 * gets back a new session rather than the one it passed in.
 */
package net.veldevel.android.subscription

import java.net.URLEncoder
import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.ApiClient
import net.veldevel.android.account.parseUser
import org.json.JSONObject

class SubscriptionApi(
    private val client: ApiClient,
) : ShopGateway {
    override fun catalog(): Catalog = parseCatalog(client.request("GET", "/api/v1/plans"))

    /**
     * All three parameters are Ints, so the query string is built directly without URL encoding.
     */
    override fun quote(
        gb: Int,
        seats: Int,
        months: Int,
    ): Quote = parseQuote(
        client.request("GET", "/api/v1/plans/custom/quote?quota_gb=$gb&seats=$seats&months=$months"),
    )

    override fun currencies(): List<Currency> = parseCurrencies(client.requestArray("GET", "/api/v1/currencies"))

    override fun payMethods(session: AccountSession): List<PayMethod> =
        parseMethods(client.request("GET", "/api/v1/payments/methods", session.token))

    override fun invoices(session: AccountSession): List<Invoice> =
        parseInvoices(client.requestArray("GET", "/api/v1/payments/invoices", session.token))

    /**
     * The id is placed into the path exactly as given, with no encoding.
     */
    override fun invoice(session: AccountSession, id: String): Invoice =
        parseInvoice(client.request("GET", "/api/v1/payments/invoices/$id", session.token))

    override fun cancelInvoice(session: AccountSession, id: String): Invoice =
        parseInvoice(client.request("POST", "/api/v1/payments/invoices/$id/cancel", session.token, "{}"))

    /**
     * The amount goes out as sang_amount and the caller-supplied key as idempotency_key.
     */
    override fun createInvoice(
        session: AccountSession,
        chain: String,
        sang: Long,
        key: String,
    ): Invoice = parseInvoice(
        client.request(
            "POST",
            "/api/v1/payments/invoices",
            session.token,
            JSONObject().put("chain", chain).put("sang_amount", sang).put("idempotency_key", key).toString(),
        ),
    )

    override fun ledger(session: AccountSession): List<LedgerEntry> =
        parseLedger(client.requestArray("GET", "/api/v1/credits/ledger", session.token))

    override fun buy(
        session: AccountSession,
        order: PurchaseOrder,
    ): AccountSession {
        val body = JSONObject()
            .put("plan_id", order.planId)
            .put("months", order.months)
            .put("auto_renew", order.autoRenew)
            .put("idempotency_key", order.key)
        // Only the custom plan sends quota_gb and seats; for any other plan, order.gb and
        // order.seats are ignored.
        if (order.planId == "custom") {
            body.put("quota_gb", order.gb).put("seats", order.seats)
        }
        return session.with(
            parseUser(client.request("POST", "/api/v1/plans/purchase", session.token, body.toString())),
        )
    }

    override fun setAutoRenew(
        session: AccountSession,
        enabled: Boolean,
    ): AccountSession {
        val body = JSONObject().put("auto_renew", enabled).toString()
        return session.with(
            parseUser(client.request("POST", "/api/v1/plans/renewal", session.token, body)),
        )
    }

    override fun changeQuote(
        session: AccountSession,
        order: PurchaseOrder,
    ): ChangeQuote {
        // Only planId is URL-encoded because it is the one string; the numbers are appended raw.
        // For example, custom, 3 months, 50 GB and 2 seats gives
        // ?plan_id=custom&months=3&quota_gb=50&seats=2.
        val path = buildString {
            append("/api/v1/plans/change/quote?plan_id=")
            append(URLEncoder.encode(order.planId, "UTF-8"))
            append("&months=").append(order.months)
            if (order.planId == "custom") {
                append("&quota_gb=").append(order.gb)
                append("&seats=").append(order.seats)
            }
        }
        return parseChangeQuote(client.request("GET", path, session.token))
    }

    override fun turquoise(session: AccountSession): TurquoiseAddon =
        parseTurquoise(client.request("GET", "/api/v1/addons/turquoise", session.token))

    override fun buyTurquoise(
        session: AccountSession,
        gb: Int,
        key: String,
    ): Pair<AccountSession, TurquoiseAddon> {
        val body = JSONObject().put("gb", gb).put("idempotency_key", key).toString()
        val response = client.request("POST", "/api/v1/addons/turquoise/buy", session.token, body)
        // One reply serves both results: top-level user fields update the session, and the nested
        // turquoise object becomes the add-on. getJSONObject throws JSONException if that key is
        // absent.
        return session.with(parseUser(response)) to parseTurquoise(response.getJSONObject("turquoise"))
    }

    override fun redeem(
        session: AccountSession,
        code: String,
    ): Pair<AccountSession, Redemption> {
        val body = JSONObject().put("code", code).toString()
        val response = client.request("POST", "/api/v1/redeem", session.token, body)
        // As with buyTurquoise, the reply carries the user at top level and the redemption under
        // redeemed. A missing redeemed key throws.
        return session.with(parseUser(response)) to parseRedemption(response.getJSONObject("redeemed"))
    }
}
