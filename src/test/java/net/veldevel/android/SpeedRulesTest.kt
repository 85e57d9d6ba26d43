/*
 * Checks the rules under the speed-test jobs, one area per test: merging engine reports across
 * attempts, retry limits and the final result, provider list parsing, quota parsing, provider
 * ranking, and stored history. Inputs are built as JSON by hand. Only the last test touches
 * SharedPreferences, through a SpeedTestController.
 */
package net.veldevel.android

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import net.veldevel.android.speedtest.SpeedMode
import net.veldevel.android.speedtest.SpeedProvider
import net.veldevel.android.speedtest.SpeedQuota
import net.veldevel.android.speedtest.SpeedRunResult
import net.veldevel.android.speedtest.SpeedTestController
import net.veldevel.android.speedtest.rankSpeedProviders
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the speed-test jobs rest on: merging engine reports, the final result, providers, quota, history. */
@RunWith(RobolectricTestRunner::class)
class SpeedRulesTest {
    /**
     * Every route built here names endpoint e1 of provider P, so reports from it count as the same
     * endpoint.
     */
    private fun route(json: String) = JSONObject("""{"endpoint":{"ID":"e1","Provider":"P"},$json}""")

    @Test
    fun mergeKeepsFinishedPhasesChargesTheBudgetAndRetriesOnlyTransientFailures() {
        val run = SpeedRunResult(SpeedMode.QUICK, "id")
        val first = JSONObject().put("status", "failed").put("reason", "timeout")
            .put("direct", route(""""completed":["latency","download"],"idle":5e6,"download":{"Mbps":50},"payload":3000000,"reserved":5000000,"reason":"timeout""""))
        run.merge(first)
        // The larger of payload and reserved is charged.
        assertEquals(5_000_000L, run.remaining)
        assertTrue(run.canRetry(first))
        // skip marks direct download as done, so a retry would not measure it again.
        assertTrue(run.skip().getJSONObject("direct").getBoolean("download"))
        assertFalse(run.allDone(setOf("direct")))
        // A finished phase keeps its value; the missing phase is filled in.
        run.merge(JSONObject().put("status", "completed")
            .put("direct", route(""""completed":["download","upload"],"download":{"Mbps":10},"upload":{"Mbps":20},"payload":1000000""")))
        assertTrue(run.allDone(setOf("direct")))
        val result = run.finish(setOf("direct"), "completed", null, null)
        assertEquals("completed", result.getString("status"))
        // The first attempt's 50 is kept over the later 10.
        assertEquals(50.0, result.getJSONObject("direct").getJSONObject("download").getDouble("Mbps"), 0.0)
        // A completed route's reason is cleared to empty.
        assertEquals("", result.getJSONObject("direct").getString("reason"))
        // The result's payload sums the reported payloads: 3,000,000 + 1,000,000.
        assertEquals(4_000_000L, result.getLong("payload"))
        // The TLS failure counts as lasting, so it is never retried.
        assertFalse(run.canRetry(JSONObject().put("status", "failed").put("reason", "providerTLSFailed")))
        // Below 128 kB of budget nothing is retried.
        run.merge(JSONObject().put("tunnel", route(""""payload":3900000""")))
        // Remaining is now 5,000,000 − 1,000,000 − 3,900,000 = 100,000, below the retry floor.
        assertFalse(run.canRetry(first))
    }

    @Test
    fun finishComparesOneEndpointAndRanksTheStatus() {
        val both = SpeedRunResult(SpeedMode.STANDARD, "id")
        both.merge(JSONObject().put("direct", route(""""completed":["latency","download","upload"],"idle":10,"download":{"Mbps":50},"upload":{"Mbps":10}"""))
            .put("tunnel", route(""""completed":["latency","download","upload"],"idle":20,"download":{"Mbps":40},"upload":{"Mbps":10}""")))
        val compared = both.finish(setOf("direct", "tunnel"), "completed", "Amsterdam", "reality")
        assertTrue(compared.getBoolean("sameEndpoint"))
        // Deltas are percentages against direct: download (40 − 50) / 50 = −20 %, latency from
        // idle (20 − 10) / 10 = +100 %.
        assertEquals(-20.0, compared.getJSONObject("delta").getDouble("download"), 1e-9)
        assertEquals(100.0, compared.getJSONObject("delta").getDouble("latency"), 1e-9)
        assertEquals("Amsterdam", compared.getString("server"))
        // A cancelled finish reports cancelled even though every phase completed.
        assertEquals("cancelled", both.finish(setOf("direct", "tunnel"), "cancelled", null, null).getString("status"))
        // Another endpoint on a later attempt is not merged and ends comparison and retries.
        both.merge(JSONObject().put("status", "timeout").put("tunnel", JSONObject("""{"endpoint":{"ID":"e2","Provider":"P"},"download":{"Mbps":1}}""")))
        assertFalse(both.canRetry(JSONObject().put("status", "timeout")))
        assertFalse(both.finish(setOf("direct", "tunnel"), "completed", null, null).getBoolean("sameEndpoint"))

        val partial = SpeedRunResult(SpeedMode.QUICK, "p")
        partial.merge(JSONObject().put("direct", route(""""completed":["latency"],"idle":10""")))
        // With only latency done, the network failure ends as partial.
        assertEquals("partial", partial.finish(setOf("direct"), "network", null, null).getString("status"))
        // With no routes, the given code becomes both the status and the reason.
        val empty = SpeedRunResult(SpeedMode.QUICK, "e").finish(emptySet(), "no_network", null, null)
        assertEquals("no_network", empty.getString("status"))
        assertEquals("no_network", empty.getString("reason"))
    }

    @Test
    fun providerListsTakeOnlyBareHttpsOrigins() {
        fun entry(name: String, url: String, id: String? = null) = JSONObject().put("name", name).put("url", url).put("id", id)
        val listed = SpeedProvider.parse(JSONArray(listOf(
            entry(" Edge ", "https://Speed.Example.:443/"),
            entry("Plain", "http://plain.example"),
            entry("Path", "https://path.example/x"),
            entry("Again", "https://speed.example"),
        )), false)
        // The name is trimmed. The host is lower-cased, loses its trailing dot and the default
        // port 443. http and paths are refused, and "Again" drops out as a duplicate origin.
        assertEquals(listOf(SpeedProvider("Edge", "https://speed.example")), listed)
        assertEquals("speed.example:443", listed.single().destination)
        // Five valid entries give an empty list: the whole list is dropped rather than cut short.
        assertEquals(emptyList<SpeedProvider>(), SpeedProvider.parse(JSONArray(List(5) { entry("n$it", "https://n$it.example") }), false))
        // Managed lists need an id and may not name the built-in or the vendor's hosts.
        val managed = SpeedProvider.parse(JSONArray(listOf(
            entry("Node", "https://node.example:8443", "n1"),
            entry("No id", "https://other.example"),
            entry("Built-in", "https://speed.cloudflare.com", "n2"),
            entry("Vendor", "https://api.vendor.example", "n3"),
        )), true)
        assertEquals(listOf("https://node.example:8443"), managed.map { it.url })
        // A managed node may be measured through the tunnel too; the built-in Cloudflare origin
        // only directly.
        assertFalse(managed.single().directOnly)
        assertTrue(SpeedProvider.cloudflare.directOnly)
    }

    @Test
    fun quotaIsCheckedAndProvidersRankedByConnection() {
        val quota = SpeedQuota.parse(JSONObject("""{"freeLimit":3,"freeRemaining":0,"resetInSeconds":90}"""))!!
        assertEquals(0, quota.freeRemaining)
        // resetsAt is elapsedRealtime plus the seconds in ms. Robolectric's clock does not move
        // during the test, so the sums are equal.
        assertEquals(SystemClock.elapsedRealtime() + 90_000, quota.resetsAt)
        // A zero free limit, or more remaining than the limit, gives no quota.
        assertNull(SpeedQuota.parse(JSONObject("""{"freeLimit":0,"freeRemaining":0}""")))
        assertNull(SpeedQuota.parse(JSONObject("""{"freeLimit":3,"freeRemaining":4}""")))
        // 999,999 seconds is capped at one day, 86,400,000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 86_400_000,
            SpeedQuota.parse(JSONObject("""{"freeLimit":3,"freeRemaining":1,"resetInSeconds":999999}"""))!!.resetsAt)

        fun node(id: String, region: String, free: Boolean = false) = SpeedProvider(id, "https://$id.example", id, region, free)
        // The exit is "exit" and the region map puts "exit" and "near" in nl.
        val ranked = rankSpeedProviders(listOf(node("exit", "nl"), node("near", ""), node("paid", "de"), node("free", "de", true)),
            "exit", null, mapOf("exit" to "nl", "near" to "nl"))
        // Free before paid, the connected region after the others, the exit itself last.
        assertEquals(listOf("free", "paid", "near", "exit"), ranked.map { it.name })
    }

    @Test
    fun historyKeepsTheNewest25AndSurvivesBadStorage() {
        val app = RuntimeEnvironment.getApplication()
        val storage = app.getSharedPreferences("sang_speed_test", Context.MODE_PRIVATE)
        // The controller reads the stored history when it is built.
        fun controller() = SpeedTestController(app, CoroutineScope(Dispatchers.Unconfined)) { AppState() }
        storage.edit().putString("results", JSONArray(List(30) { JSONObject().put("id", "r$it") }).toString()).commit()
        // Thirty stored entries are cut to 25.
        assertEquals(25, controller().view.value.history.size)
        storage.edit().putString("results", "not json").commit()
        val fresh = controller()
        // Storage that fails to parse gives an empty history rather than an error.
        assertEquals(emptyList<JSONObject>(), fresh.view.value.history)
        fresh.clear()
        assertEquals("[]", storage.getString("results", null))
    }
}
