package net.veldevel.android.vpn

import android.content.Context
import java.io.IOException
import net.veldevel.policy.LinkOrder
import net.veldevel.policy.WayIn
import org.json.JSONObject

/**
 * Remembered way speeds per network, used as an ordering hint. Keyed by a
 * privacy-safe network key (never the SSID/operator name — only `wifi` /
 * `cell-<carrier digits>` / `other`).
 */
class WaySpeedStore(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("sang_way_speed", Context.MODE_PRIVATE)

    /** The current network's privacy-safe key. `wifi` (SSID never read),
     *  `cell-<numeric operator>` (carrier digits only, at most 6), or `other`
     *  (no non-VPN internet network, or any other transport). */
    @Throws(IOException::class)
    fun networkKey(): String {
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)!!
        // Takes the first capability set that qualifies, so when several networks have internet
        // the order of allNetworks decides.
        val caps = cm.allNetworks.mapNotNull { cm.getNetworkCapabilities(it) }.firstOrNull {
            !it.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) &&
                it.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } ?: return "other"
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) return "wifi"
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) {
            val op = app.getSystemService(android.telephony.TelephonyManager::class.java)
                ?.networkOperator.orEmpty().filter { it.isDigit() }
            return "cell-" + op.take(6)
        }
        return "other"
    }

    /**
     * A missing or unparsable stored value reads as an empty object, so the next write replaces
     * it.
     */
    private fun load(): JSONObject =
        runCatching { JSONObject(prefs.getString("speeds", null) ?: "{}") }
            .getOrDefault(JSONObject())

    /** Remembered millis per still-fresh (under 12h) way for this network. */
    fun fresh(network: String, now: Long = System.currentTimeMillis()): Map<WayIn, Long> {
        val nets = load().optJSONObject(network) ?: return emptyMap()
        val out = HashMap<WayIn, Long>()
        for (w in WayIn.values()) {
            val e = nets.optJSONObject(w.name) ?: continue
            // VERDICT_MS is 12 h. A missing "at" reads as 0, which is stale for a current
            // clock. A missing "ms" reads as FAILED.
            if (now - e.optLong("at", 0) < LinkOrder.VERDICT_MS) out[w] = e.optLong("ms", FAILED)
        }
        return out
    }

    /** Persist one way's measurement (millis or [FAILED]). Bounded:
     *  at most [MAX_NETWORKS] networks, draining the STALEST first. */
    fun record(network: String, way: WayIn, millis: Long, now: Long = System.currentTimeMillis()) {
        val all = load()
        val nets = all.optJSONObject(network) ?: JSONObject()
        nets.put(way.name, JSONObject().put("ms", millis).put("at", now))
        all.put(network, nets)
        while (all.length() > MAX_NETWORKS) {
            // A network's age is the newest "at" among all its entries, including the "worked" and
            // "classic" ones. The network whose newest entry is oldest is dropped first, repeating
            // until at most MAX_NETWORKS remain.
            val oldestNetwork = all.keys().asSequence().minByOrNull { nw ->
                val obj = all.getJSONObject(nw)
                obj.keys().asSequence().maxOf { obj.getJSONObject(it).optLong("at", 0) }
            } ?: break
            all.remove(oldestNetwork)
        }
        // apply() writes to disk asynchronously, but later reads in this process already see the
        // new value.
        prefs.edit().putString("speeds", all.toString()).apply()
    }

    /** A probed way that FAILED — remember it with [FAILED] as its millis. */
    fun recordFailure(network: String, way: WayIn) = record(network, way, FAILED)

    /** The network's last recorded winner; null when never recorded or
     *  recorded 12h or more ago. */
    fun worked(network: String, now: Long = System.currentTimeMillis()): WayIn? {
        val nets = load().optJSONObject(network) ?: return null
        val entry = nets.optJSONObject("worked") ?: return null
        // Expiry here uses >=, so an entry exactly 12 h old is already expired.
        if (now - entry.optLong("at", 0L) >= LinkOrder.VERDICT_MS) return null
        return WayIn.values().firstOrNull { it.name == entry.optString("way") }
    }

    /** Record this network's current last winner (one entry in the same
     *  per-network map). */
    fun recordWorked(network: String, way: WayIn, now: Long = System.currentTimeMillis()) {
        val all = load()
        val nets = all.optJSONObject(network) ?: JSONObject()
        nets.put("worked", JSONObject().put("way", way.name).put("at", now))
        all.put(network, nets)
        prefs.edit().putString("speeds", all.toString()).apply()
    }

    /** Whether the classic-only memory is set for this network and was
     *  recorded less than 12h ago. */
    fun classic(network: String, now: Long = System.currentTimeMillis()): Boolean {
        val entry = load().optJSONObject(network)?.optJSONObject("classic") ?: return false
        // Clearing stores on=false with a fresh "at", and reads as false either way.
        return entry.optBoolean("on", false) && now - entry.optLong("at", 0L) < LinkOrder.VERDICT_MS
    }

    /** Record or clear the classic-only memory for this network. */
    fun recordClassic(network: String, on: Boolean, now: Long = System.currentTimeMillis()) {
        val all = load()
        val nets = all.optJSONObject(network) ?: JSONObject()
        nets.put("classic", JSONObject().put("on", on).put("at", now))
        all.put(network, nets)
        prefs.edit().putString("speeds", all.toString()).apply()
    }

    private companion object {
        /** One hour, stored as the millis of a failed way. */
        const val FAILED: Long = 3_600_000L

        /** Bound the number of remembered networks. */
        const val MAX_NETWORKS = 12
    }
}
