/*
 * Drives MainActivity through Compose against ApiStandIn and HealthStandIn. It covers signing in,
 * connecting and disconnecting from Home, the Servers list with latency, favourites and automatic
 * choice, indirect routing, moving to the next way in when probes fail, importing a link, and
 * applying a changed policy to a live tunnel. The rule chain installs the in-memory keystore,
 * starts both servers and presets preferences, permissions and VPN consent before the compose rule
 * launches the activity, and tears them down after it. The test clock skips delays, so each step
 * waits in waitUntil on real time while Host.serve runs the services the app starts. HomeRulesTest
 * checks policyPending directly on an AppState built from a stored session.
 */
package net.veldevel.android

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import java.util.UUID
import net.veldevel.android.account.AccountSession
import net.veldevel.android.account.AccountStore
import net.veldevel.android.account.AccountUser
import net.veldevel.android.account.ServerNode
import net.veldevel.android.vpn.ConnectionMethod
import net.veldevel.android.vpn.QuickConnect
import net.veldevel.android.vpn.SangVpnService
import net.veldevel.android.vpn.TunnelPhase
import net.veldevel.android.vpn.TunnelRuntime
import net.veldevel.android.vpn.TunnelState
import net.veldevel.policy.IndirectMode
import net.veldevel.policy.KillSwitchMode
import net.veldevel.policy.NodeIpMode
import net.veldevel.policy.Policy
import net.veldevel.standin.ApiStandIn
import net.veldevel.standin.HealthStandIn
import net.veldevel.standin.StandInAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * Home and Servers tabs on MainActivity, against the API, engine and health-probe stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var api: ApiStandIn
    private lateinit var health: HealthStandIn
    /**
     * Not a rule on its own: it sits inside rules, so the activity starts only after the setup in
     * before().
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A provider on the current activity returns that activity's existing AppModel, so reads see
     * the screen's own state.
     */
    private val model: AppModel get() = ViewModelProvider(compose.activity)[AppModel::class.java]

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            Host.install()
            api = ApiStandIn.start()
            health = HealthStandIn.start()
            // commit writes synchronously, so the flag is stored before the activity rule starts.
            app.getSharedPreferences("sang_welcome", Context.MODE_PRIVATE).edit().putBoolean("done", true).commit()
            shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            ShadowVpnService.setPrepareResult(null) // the person gave the VPN consent
        }

        override fun after() {
            // Teardown runs in the reverse order of setup: services are destroyed first, then the
            // pipe ends are closed and the servers are stopped.
            Host.stopServices()
            // onEach closes every host end of the tun pipes, then clear empties the shared list so
            // the next test starts with none.
            ShadowTunBuilder.peers.onEach { it.close() }.clear()
            health.stop()
            api.stop()
        }
    }).around(compose)

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Reads the global TunnelRuntime state, not the model's copy.
     */
    private fun phase() = TunnelRuntime.state.value.phase

    /**
     * Waits up to 30 s of real time, serving the app's services, until [condition] holds (the test clock
     * skips delays, so it cannot measure the stand-ins' work); prints the screen when it never does.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // Each pass first runs the services started or stopped since the last pass, then lets
            // Compose settle, so condition sees their effect.
            Host.serve()
            compose.waitForIdle()
            if (condition()) return
            // The deadline is checked only after the condition has failed, so a condition that
            // holds on the last pass still succeeds.
            if (System.currentTimeMillis() > end) {
                // Dumps the whole semantics tree of the first root, followed by the tunnel phase,
                // engine failure and model error, to show where the screen stopped.
                println(compose.onAllNodes(isRoot())[0].printToString())
                println("phase ${phase()}, engine ${TunnelRuntime.failure}, error ${model.state.value.error}")
                throw AssertionError("timed out")
            }
            // Real sleep gives the servers' and services' threads time to progress.
            Thread.sleep(50)
        }
    }

    /**
     * True when at least one node's text equals label exactly; it does not check that the node is
     * displayed.
     */
    private fun shown(label: String) = compose.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(label: String) = waitUntil { shown(label) }

    /**
     * Matching both the label and the Tab role avoids clicking a button that has the same text as
     * a tab.
     */
    private fun tab(id: Int) = compose.onNode(
        hasText(text(id)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab),
    ).performClick()

    /** A stand-in account changed by [setUp], signed in on the Account tab; then Home, with its servers. */
    private fun signIn(setUp: (StandInAccount) -> Unit = {}) {
        api.addAccount(USER)
        // Changes the account before the app signs in, so sign-in already sees the plan or
        // organisation set by setUp.
        api.data.change(USER, setUp)
        waitFor(text(R.string.connect))
        tab(R.string.account)
        waitFor(text(R.string.forgot_password))
        compose.onNodeWithTag("auth-username").performTextInput(USER)
        compose.onNodeWithTag("auth-password").performTextInput(PASSWORD)
        compose.click(text(R.string.sign_in))
        // Sign-in counts as done once the account has a selected server; Home is then chosen
        // again.
        waitUntil { model.state.value.account?.selected != null }
        tab(R.string.home)
    }

    /**
     * Ignores the account it is given and marks USER paid by name through setPaid.
     */
    private val paid: (StandInAccount) -> Unit = { api.setPaid(USER) }

    private fun connectFromHome() {
        compose.click(text(R.string.connect))
        waitUntil { phase() == TunnelPhase.CONNECTED && shown(text(R.string.vpn_connected)) }
    }

    /** On the Servers tab, the automatic choice names [name]; connecting from Home then selects server [id]. */
    private fun automaticChoiceConnects(name: String, id: String) {
        compose.click(text(R.string.server_auto))
        waitFor(text(R.string.server_auto_best, name))
        tab(R.string.home)
        connectFromHome()
        // The model's selected id shows which server the automatic choice resolved to.
        assertEquals(id, model.state.value.account?.selectedId)
    }

    @Test
    fun connectAsksFreeAccountForPlanAndConnectsToItsOrganisationServer() {
        // Makes the free account a member of api.data.org before signing in.
        signIn { it.orgs += api.data.org.id }
        compose.click(text(R.string.connect))
        // Connecting on the free plan asks for a subscription; cancelling leaves the tunnel
        // STOPPED.
        waitFor(text(R.string.feature_subscription_required))
        compose.click(text(R.string.cancel))
        assertEquals(TunnelPhase.STOPPED, phase())
        tab(R.string.servers)
        // Choosing the organisation server on the Servers tab then lets the same free account
        // connect.
        compose.click("Head office")
        waitUntil { model.state.value.account?.selectedId == "office-1" }
        tab(R.string.home)
        connectFromHome()
    }

    @Test
    fun paidTunnelConnectsAndDisconnectsFromHome() {
        signIn(paid)
        connectFromHome()
        compose.click(text(R.string.disconnect))
        waitFor(text(R.string.stop_title))
        // The confirmation adds another clickable disconnect control, and onLast clicks the last
        // of the matches.
        compose.onAllNodes(hasText(text(R.string.disconnect)) and hasClickAction()).onLast().performClick()
        waitUntil { phase() == TunnelPhase.STOPPED && shown(text(R.string.not_connected)) }
    }

    @Test
    fun homeShowsStatusMovingTrafficAndDeviceCount() {
        signIn(paid)
        // The device count arrives after sign-in: the wait ends once it shows.
        waitUntil { runCatching { compose.find(hasText(text(R.string.devices_of, 1, 5), substring = true)).assertIsDisplayed() }.isSuccess }
        connectFromHome()
        // Waits until received bytes are above zero and the exit address has arrived, both from
        // model.traffic.
        waitUntil { (model.traffic.value?.down ?: 0) > 0 && model.traffic.value?.exitIp != null }
        compose.find(hasText(HealthStandIn.EXIT_IP)).assertIsDisplayed()
        compose.find(hasText(text(R.string.traffic_scope))).assertIsDisplayed()
    }

    @Test
    fun serversListLatencySelectOneAndAutomaticPicksTheFastest() {
        signIn(paid)
        tab(R.string.servers)
        waitUntil { model.serverList.value.latencies["fra-1"] != null }
        // Both texts must sit on one node, so the latency in ms shows in Frankfurt's own row.
        compose.find(hasText("Frankfurt") and hasText(" ms", substring = true)).assertIsDisplayed()
        compose.click("Frankfurt")
        waitUntil { model.state.value.account?.selectedId == "fra-1" }
        // Frankfurt stops answering: the automatic choice falls to the fastest server that answers.
        api.data.nodes.first { it.id == "fra-1" }.close()
        // The automatic choice now names Amsterdam and connects to ams-1.
        automaticChoiceConnects("Amsterdam", "ams-1")
    }

    @Test
    fun automaticChoiceConnectsAFreeMemberToTheOrganisationServerNotALockedOne() {
        signIn { it.orgs += api.data.org.id }
        tab(R.string.servers)
        // Of the listed servers, the automatic choice for a free member must land on office-1.
        automaticChoiceConnects("Head office", "office-1")
    }

    @Test
    fun favouriteAndUnfavouriteSyncWithTheServer() {
        signIn(paid)
        tab(R.string.servers)
        // The first sync (on entering the tab) has set the baseline; a toggle during a sync waits for the next.
        waitUntil { app.getSharedPreferences("shop", Context.MODE_PRIVATE).contains("favourite_servers_synced") }
        // Chooses the favourite button that has Frankfurt's label as a sibling, among the several
        // rows with such a button.
        compose.find(hasContentDescription(text(R.string.server_favourite)) and hasAnySibling(hasText("Frankfurt"))).performClick()
        // change returns the lambda's result, so each pass reads USER's current favourites on the
        // server side.
        waitUntil { api.data.change(USER) { it.favourites.toSet() } == setOf("fra-1") }
        // With Frankfurt the only favourite, exactly one node carries the unfavourite description.
        compose.find(hasContentDescription(text(R.string.server_unfavourite))).performClick()
        waitUntil { api.data.change(USER) { it.favourites.isEmpty() } }
    }

    @Test
    fun indirectRoutingChoosesModeAndRelayAndConnectsThroughIt() {
        signIn(paid)
        compose.click(text(R.string.indirect_routing), substring = true)
        waitFor(text(R.string.relay_title))
        // Only a clickable node with the off label is clicked, before the always mode is chosen.
        compose.onNode(hasText(text(R.string.indirect_off)) and hasClickAction()).performClick()
        compose.click(text(R.string.indirect_always))
        compose.click("Frankfurt")
        // The relay choice is stored through ConnectionMethod, and the wait ends once it reads
        // fra-1.
        waitUntil { ConnectionMethod.relay(app) == "fra-1" }
        assertEquals(IndirectMode.ALWAYS, ConnectionMethod.indirectMode(app))
        Espresso.pressBack()
        connectFromHome()
        // The live way reports fra-1 as its relay, so the tunnel went through the chosen relay.
        waitUntil { TunnelRuntime.way.value?.relayId == "fra-1" }
    }

    @Test
    fun aProbeThatKeepsFailingMovesTheTunnelToTheNextWayIn() {
        signIn(paid)
        connectFromHome()
        // Remembers the way the speed route used when the tunnel first connected.
        val first = SangVpnService.speedRoute()!!.way
        // From here the health probe fails on every request.
        health.up = false
        // Host.runUntil gives up to 60 s of real time, running services and the main looper, for
        // the route to move to another way.
        assertTrue(Host.runUntil(60_000) { SangVpnService.speedRoute()?.way.let { it != null && it != first } })
        val next = SangVpnService.speedRoute()!!.way
        // Once the probe answers again, the tunnel must come back to CONNECTED on the new way, not
        // the first one.
        health.up = true
        waitUntil { phase() == TunnelPhase.CONNECTED && TunnelRuntime.way.value?.way == next }
    }

    @Test
    fun importRefusesMalformedLinkConnectsWithItAndDeletesIt() {
        // Nothing has signed in, so the import works without an account.
        waitFor(text(R.string.connect))
        compose.click(text(R.string.import_server))
        compose.onNode(hasText(text(R.string.import_label))).performTextInput("vless://not a link")
        compose.click(text(R.string.import_))
        waitFor(text(R.string.import_failed))
        compose.click(text(R.string.dismiss))
        val node = api.data.nodes.first()
        compose.click(text(R.string.import_server))
        compose.onNode(hasText(text(R.string.import_label)))
            .performTextInput("vless://${UUID.randomUUID()}@${node.host}:${node.port}?encryption=none&security=tls&type=ws#Imported")
        compose.click(text(R.string.import_))
        waitUntil { model.state.value.profile?.name == "Imported" }
        compose.find(hasText("Imported")).assertIsDisplayed()
        // Without an account the imported profile connects unattended (the widgets' and tile's way).
        assertTrue(QuickConnect.toggle(app))
        waitUntil { phase() == TunnelPhase.CONNECTED && shown(text(R.string.vpn_connected)) }
        compose.click(text(R.string.delete))
        waitUntil { model.state.value.profile == null && phase() != TunnelPhase.CONNECTED }
        compose.find(hasText(text(R.string.server_hint))).assertIsDisplayed()
        // Deleting also clears the stored profile in ProfileVault, which uses the in-memory
        // keystore.
        assertNull(ProfileVault(app).read())
    }

    @Test
    fun changedPolicyIsAppliedToTheLiveTunnel() {
        signIn(paid)
        connectFromHome()
        compose.click(text(R.string.node_address), substring = true)
        compose.click(text(R.string.node_ip_ipv4))
        // Changing the node-IP mode while connected marks the policy pending.
        waitUntil { model.state.value.policyPending }
        compose.onNode(hasContentDescription(text(R.string.back))).performClick()
        // Leaving the page with a pending policy brings up the apply dialog.
        waitFor(text(R.string.apply_title))
        compose.click(text(R.string.reconnect_now))
        // Reconnecting applies the IPv4 node-IP mode and returns the tunnel to CONNECTED.
        waitUntil { TunnelRuntime.applied.value?.nodeIpMode == NodeIpMode.IPV4 && phase() == TunnelPhase.CONNECTED }
        assertTrue(!shown(text(R.string.apply_title)))
    }

    private companion object {
        const val USER = "alice"
    }
}

/** The rules under the Home jobs that the stand-ins cannot reach. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    @Test
    fun orgPolicyIsPendingOnlyWhenTheTunnelWouldApplyAnotherPolicy() {
        // Installs the in-memory keystore before AccountStore is used.
        Host.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val office = ServerNode("office-1", "Head office", "127.0.0.1", 1, ready = true, org = "Example Org", enterprise = true)
        // The session expires an hour from now, counted in seconds, and selects the office server,
        // whose policy is enforced for the org.
        val session = AccountSession(
            token = "token", expiresAt = System.currentTimeMillis() / 1000 + 3_600,
            user = AccountUser("id", "alice", "", 0, 0, 0, 0), servers = listOf(office), selectedId = office.id,
            policies = mapOf(office.id to """{"enforced": true, "org": "Example Org"}"""),
        )
        // Stored so that effectivePolicy below reads this session's org policy.
        AccountStore(app).write(session)
        val own = Policy(nodeIpMode = NodeIpMode.IPV4)
        // What the service applies: the org policy with the device's node-IP mode.
        val live = AppState(
            policy = own, account = session, connection = TunnelState(TunnelPhase.CONNECTED),
            appliedPolicy = AccountStore(app).effectivePolicy(own),
        )
        // Nothing is pending while the device's policy matches what the tunnel applied.
        assertFalse(live.policyPending)
        // The node-IP mode is the device's own part of the applied policy, so changing it makes
        // the policy pending.
        assertTrue(live.copy(policy = own.copy(nodeIpMode = NodeIpMode.IPV6)).policyPending)
        // A kill-switch change leaves the policy not pending, because the policy the tunnel would
        // apply stays the same.
        assertFalse(live.copy(policy = own.copy(killSwitch = KillSwitchMode.DIRECT_ONLY)).policyPending)
    }
}
