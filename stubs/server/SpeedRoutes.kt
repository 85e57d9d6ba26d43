/*
 * The API stand-in's speed-test endpoints (see ApiStandIn.kt): the node providers and the free-test
 * quota (speed-test/nodes), a server's test grant (speed-test), and the grants of tunnel tests
 * (speed-test/start, speed-test/finish). A grant needs an active plan; it is free while free tests
 * remain in the window, then metered against the plan's data, and refused once that is used up.
 * Quota replies are {freeLimit, freeRemaining, resetInSeconds}.
 */
package net.veldevel.standin

import org.json.JSONArray
import org.json.JSONObject

private const val V1 = "/api/v1"

private val MODE_BYTES = mapOf("quick" to 10_000_000L, "standard" to 30_000_000L, "advanced" to 200_000_000L)

/** The speed-test state of one stand-in; test code may change it under `synchronized(data)`. */
class SpeedBook {
    var freeLimit = 3
    var windowSeconds = 3600L

    /** Free tests used per account id in its current window. */
    val used = HashMap<String, Int>()
    private val windowEnds = HashMap<String, Long>()

    /** Open grants: grant id to (account id, metered). */
    internal val grants = HashMap<String, Pair<String, Boolean>>()

    internal fun quota(account: StandInAccount): JSONObject {
        val now = nowSeconds()
        val ends = windowEnds[account.id]?.takeIf { it > now } ?: (now + windowSeconds).also {
            if (windowEnds.put(account.id, it) != null) used.remove(account.id)
        }
        return JSONObject()
            .put("freeLimit", freeLimit)
            .put("freeRemaining", (freeLimit - (used[account.id] ?: 0)).coerceAtLeast(0))
            .put("resetInSeconds", ends - now)
    }
}

internal fun ApiStandIn.speedRoutes() {
    val data = data
    val book = speedTests

    fun readyNode(account: StandInAccount, id: String): StandInNode =
        visibleNode(account, id).takeIf { it.ready } ?: throw Refusal(404, "not_found")

    fun origin(node: StandInNode) = "https://" + SpeedStandIn.host(node.id)

    route("GET", "$V1/speed-test/nodes", auth = true) { call ->
        val account = account(call)
        JSONObject()
            .put("endpoints", JSONArray(data.nodesFor(account).filter { it.ready }.map { node ->
                JSONObject()
                    .put("name", node.name)
                    .put("url", origin(node))
                    .put("id", node.id)
                    .put("regionId", node.regionId)
                    .put("free", false)
            }))
            .put("quota", book.quota(account))
    }

    route("GET", "$V1/speed-test", auth = true) { call ->
        val account = account(call)
        val node = readyNode(account, call.query["server_id"].orEmpty())
        book.quota(account)
            .put("url", origin(node))
            .put("destination", SpeedStandIn.host(node.id) + ":443")
            .put("routeId", "server-tunnel")
    }

    route("POST", "$V1/speed-test/start", auth = true) { call ->
        val account = account(call)
        val bytes = MODE_BYTES[call.json.optString("mode")] ?: throw Refusal(400, "invalid_mode")
        readyNode(account, call.json.optString("server_id"))
        if (!account.subscriptionActive) throw Refusal(403, "subscription_required")
        val free = book.quota(account).getInt("freeRemaining") > 0
        if (!free && account.quotaBytes - account.usedBytes < bytes) throw Refusal(403, "quota_exhausted")
        if (free) book.used[account.id] = (book.used[account.id] ?: 0) + 1
        val grant = data.hexId()
        book.grants[grant] = account.id to !free
        book.quota(account).put("grantId", grant)
    }

    route("POST", "$V1/speed-test/finish", auth = true) { call ->
        val account = account(call)
        val (owner, metered) = book.grants[call.json.optString("grant_id")] ?: throw Refusal(404, "not_found")
        if (owner != account.id) throw Refusal(404, "not_found")
        book.grants.remove(call.json.optString("grant_id"))
        if (metered) account.usedBytes += call.json.optLong("tunnel_bytes").coerceAtLeast(0)
        book.quota(account)
    }
}
