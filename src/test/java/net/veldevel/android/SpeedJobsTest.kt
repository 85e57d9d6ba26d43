package net.veldevel.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import net.veldevel.android.speedtest.CLOUDFLARE_ORIGIN
import net.veldevel.android.speedtest.SpeedMode
import net.veldevel.standin.ApiStandIn
import net.veldevel.standin.SpeedStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The Speed test tab on MainActivity (AppModel's SpeedTestController, the engine and API stand-ins). */
@RunWith(RobolectricTestRunner::class)
class SpeedJobsTest {
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var api: ApiStandIn
    private lateinit var speed: SpeedStandIn
    /**
     * Not a rule on its own; the RuleChain wraps it so that the setup runs first.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            Host.install()
            api = ApiStandIn.start()
            // Every other address the app or the engine names goes to a closed loopback port.
            System.setProperty("veldevel.loopback", "*=127.0.0.1:9")
            speed = SpeedStandIn.start(api.data.nodes.map { it.id })
            // The device's network: Wi-Fi, on the internet, not a VPN.
            val networks = app.getSystemService(ConnectivityManager::class.java)!!
            // Both the legacy NetworkInfo and the active network's capabilities are set, so either
            // way of reading the connection sees the same network.
            shadowOf(networks).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            shadowOf(networks).setNetworkCapabilities(networks.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            })
            // Both preferences use commit, which writes synchronously, so the values are stored
            // before the activity reads them.
            app.getSharedPreferences("sang_welcome", Context.MODE_PRIVATE).edit().putBoolean("done", true).commit()
            app.getSharedPreferences("sang_speed_test", Context.MODE_PRIVATE).edit().putString("results", JSONArray(listOf(
                saved("older", 12.5), saved("newer", 48.0, tunnelMbps = 21.0))).toString()).commit()
        }

        override fun after() {
            Host.stopServices()
            speed.stop()
            api.stop()
            // Cleared so that later tests do not inherit the mapping.
            System.clearProperty("veldevel.loopback")
        }
    }).around(compose)

    private fun saved(id: String, mbps: Double, tunnelMbps: Double? = null) = JSONObject().put("id", id).put("mode", "quick").put("status", "completed")
        .put("started", "2025-01-02T03:04:05Z").put("direct", JSONObject().put("download", JSONObject().put("Mbps", mbps)))
        .apply { if (tunnelMbps != null) put("tunnel", JSONObject().put("download", JSONObject().put("Mbps", tunnelMbps))).put("sameEndpoint", true) }

    /**
     * Looked up from the activity on each read. It throws while there is no activity, which is why
     * signIn first waits for it to succeed.
     */
    private val model get() = ViewModelProvider(compose.activity)[AppModel::class.java]
    private val view get() = model.speedTest.view.value
    /**
     * The raw stored string, or "" when nothing is stored.
     */
    private val history get() = app.getSharedPreferences("sang_speed_test", Context.MODE_PRIVATE).getString("results", "")!!

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Counts every node whose text contains the label.
     */
    private fun count(label: String) = compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().size

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(30_000) {
        Host.serve()
        // The main looper's clock moves on too (the controller's delays and timeouts run there).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun waitFor(label: String) = waitUntil { count(label) > 0 }

    private fun click(label: String) =
        compose.onAllNodes(hasText(label) and hasClickAction())[0].run { runCatching { performScrollTo() }; performClick() }

    /** Opens the Speed test tab from the bottom bar. */
    private fun openTab() {
        // Requiring the Selected key singles out the bottom-bar tab from other nodes with the same
        // title.
        val tab = hasText(text(R.string.speed_test_title)) and hasClickAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)
        waitUntil { compose.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(tab).performClick()
        waitFor(text(R.string.speed_test_budget, "30"))
    }

    /** A stand-in account [name] signed in through the model; its servers loaded. */
    private fun signIn(name: String, paid: Boolean = false) {
        api.addAccount(name)
        if (paid) api.setPaid(name)
        // Waits for the activity, so that model can be read.
        waitUntil { runCatching { model }.isSuccess }
        model.signIn(name, PASSWORD)
        // Waits until the signed-in account is this user and its server list has arrived.
        waitUntil { model.state.value.account?.let { it.user.username == name && it.servers.isNotEmpty() } == true }
    }

    /** Agrees, starts and waits for the run's result. */
    private fun run(mode: Int) {
        click(text(mode))
        click(text(R.string.speed_test_consent, "Cloudflare"))
        // The start button reads Start before any result and Again after one.
        click(text(if (view.result == null) R.string.speed_test_start else R.string.speed_test_again))
        waitUntil { !view.running && view.result != null }
    }

    @Test
    fun runsInEachModeAndSavesTheResult() {
        openTab()
        // Clicks the save control before the runs. After that, each run is expected first in
        // view.history, and five entries in storage.
        click(text(R.string.speed_test_save))
        listOf(R.string.speed_test_quick, R.string.speed_test_standard, R.string.speed_test_advanced).forEach { mode ->
            run(mode)
            val result = view.result!!
            assertEquals(result.toString(), "completed", result.getString("status"))
            assertTrue(result.getJSONObject("direct").getJSONObject("download").getDouble("Mbps") > 0)
            assertTrue(result.getJSONObject("direct").getJSONObject("upload").getDouble("Mbps") > 0)
            // The bytes moved stay within the mode's megabyte budget.
            assertTrue(result.getLong("payload") <= SpeedMode.entries.first { it.key == result.getString("mode") }.megabytes * 1_000_000L)
            // The engine's progress samples of both transfer phases are the chart's.
            val samples = result.getJSONArray("samples").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
            assertEquals(result.toString(), setOf("download", "upload"), samples.map { it.getString("phase") }.toSet())
            assertTrue(samples.all { it.getDouble("mbps") >= 0 })
            assertEquals(result.getString("id"), view.history.first().getString("id"))
        }
        // Three new runs stand above the two saved quick ones, newest first.
        assertEquals(listOf("advanced", "standard", "quick", "quick", "quick"), view.history.map { it.getString("mode") })
        waitFor(text(R.string.speed_test_completed))
        click(text(R.string.speed_test_history))
        waitUntil { count(text(R.string.speed_test_remove)) == 5 }
        assertEquals(5, JSONArray(history).length())
    }

    @Test
    fun cancelsARunningTest() {
        openTab()
        speed.stall = true
        click(text(R.string.speed_test_consent, "Cloudflare"))
        click(text(R.string.speed_test_start))
        // The download has begun and hangs, and the view shows that phase: only Stop ends the run.
        waitUntil { speed.downloads > 0 && view.running && view.phase == "download" }
        click(text(R.string.speed_test_stop))
        waitUntil { !view.running }
        assertEquals("cancelled", view.result!!.getString("status"))
        waitFor(text(R.string.speed_test_cancelled))
        // The two saved entries remain, and the cancelled run is not among them. In this test Save
        // was never clicked.
        assertEquals(2, view.history.size)
    }

    @Test
    fun removesOneHistoryEntry() {
        openTab()
        click(text(R.string.speed_test_history))
        waitUntil { count(text(R.string.speed_test_remove)) == 2 }
        // The first Remove button removes "older", the first stored entry.
        click(text(R.string.speed_test_remove))
        waitUntil { count(text(R.string.speed_test_remove)) == 1 }
        assertEquals(listOf("newer"), view.history.map { it.getString("id") })
        assertEquals("newer", JSONArray(history).getJSONObject(0).getString("id"))
    }

    @Test
    fun comparedEntryShowsBothRoutes() {
        openTab()
        click(text(R.string.speed_test_history))
        // "21 Mbps" is the tunnel figure of the "newer" entry.
        click("21 " + text(R.string.speed_test_mbps))
        // Both routes' cards stand beside the difference.
        waitFor(text(R.string.speed_test_difference))
        waitUntil { compose.onAllNodes(hasText(text(R.string.speed_test_tunnel))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun clearsHistory() {
        openTab()
        click(text(R.string.speed_test_history))
        click(text(R.string.speed_test_clear))
        waitFor(text(R.string.speed_test_empty))
        assertTrue(view.history.isEmpty())
        // Clearing stores an empty JSON array.
        assertEquals("[]", history)
    }

    @Test
    fun nodeProviderAsksFreeAccountForSubscription() {
        signIn("alice")
        openTab()
        waitUntil { view.providers.any { it.name == "Amsterdam" } }
        val node = view.providers.first { it.name == "Amsterdam" }
        // The controller refuses it too.
        model.speedTest.start(SpeedMode.QUICK, true, false, node.url)
        // The refused start never sets running.
        assertFalse(view.running)
        click(text(R.string.speed_test_auto_option, "Cloudflare"))
        // Picking the node through the screen shows the subscription notice to a free account.
        click("Amsterdam")
        waitFor(text(R.string.feature_subscription_required))
        assertEquals(CLOUDFLARE_ORIGIN, view.providers.last().url)
    }

    @Test
    fun exhaustedQuotaIsReported() {
        signIn("bob", paid = true)
        synchronized(api.data) { api.speedTests.used[api.data.account("bob")!!.id] = api.speedTests.freeLimit }
        openTab()
        waitUntil { view.quota != null }
        assertEquals(0, view.quota!!.freeRemaining)
        waitFor(text(R.string.speed_test_quota_metered, "60"))
    }
}
