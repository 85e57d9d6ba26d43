package net.veldevel.android

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.LocaleManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Process
import android.text.TextUtils
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.veldevel.android.account.AccountStore
import net.veldevel.android.location.MockLocationService
import net.veldevel.android.location.MockLocationStatus
import net.veldevel.android.vpn.ConnectionMethod
import net.veldevel.android.vpn.SangVpnService
import net.veldevel.android.vpn.SystemProtection
import net.veldevel.android.vpn.TunnelPhase
import net.veldevel.android.vpn.TunnelRuntime
import net.veldevel.policy.AppRule
import net.veldevel.policy.ContentFilter
import net.veldevel.policy.EngineConfig
import net.veldevel.policy.KillSwitchMode
import net.veldevel.policy.LineSpeed
import net.veldevel.policy.NodeIpMode
import net.veldevel.policy.Policy
import net.veldevel.policy.Route
import net.veldevel.policy.enabledFilters
import net.veldevel.standin.ApiStandIn
import net.veldevel.standin.StandInRelease
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/**
 * The Settings tab's jobs, each driven through MainActivity and the page it opens, with the real
 * PolicyStore and the API stand-in. Every change is checked where the tunnel reads it: the stored
 * policy (and the engine config the service builds from it) or the method and language stores.
 */
@RunWith(RobolectricTestRunner::class)
// Tall enough that every page lies within the window. (A width qualifier makes Robolectric hang on
// text fields in dialogs: robolectric#8460.)
@Config(qualifiers = "h2400dp", shadows = [ShadowTestProviders::class])
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var api: ApiStandIn
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        Host.install()
        api = ApiStandIn.start()
        app.getSharedPreferences("sang_welcome", 0).edit().putBoolean("done", true).commit()
        // One user app besides this one, for the per-app pages.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = NOTES
            applicationInfo = ApplicationInfo().apply {
                packageName = NOTES
                uid = NOTES_UID
                nonLocalizedLabel = "Notes"
            }
        })
    }

    @After
    fun tearDown() {
        scenario?.close()
        Host.stopServices()
        TunnelRuntime.publish(TunnelPhase.STOPPED)
        TunnelRuntime.publishApplied(null)
        TunnelRuntime.publishSystem(null)
        AppFont.set(app, false)
        api.stop()
    }

    @Test
    fun appExcludedReincludedAndDefaultRouteAppliedToLiveTunnel() {
        // A live tunnel running the policy as it was.
        TunnelRuntime.publish(TunnelPhase.CONNECTED)
        TunnelRuntime.publishApplied(Policy())
        launch()
        open(R.string.split_tunneling, R.string.routing_title)
        compose.waitUntil(5_000) { exists(hasText("Notes")) }
        // Index 0 is the default-route card, 1 the Notes card.
        val direct = compose.onAllNodes(hasText(s(R.string.route_direct)) and hasClickAction())
        direct[1].performClick()
        await { policy().apps == listOf(AppRule(NOTES, Route.DIRECT)) }
        compose.onAllNodes(hasText(s(R.string.route_proxy)) and hasClickAction())[1].performClick()
        await { policy().apps == listOf(AppRule(NOTES, Route.PROXY)) }
        direct[0].performClick()
        await { policy().defaultRoute == Route.DIRECT }

        // Leaving the page offers to apply the change; reconnecting restarts the service with it.
        while (shadowOf(app).nextStartedService != null) Unit
        back()
        click(s(R.string.reconnect_now))
        val restart = shadowOf(app).nextStartedService
        assertEquals(SangVpnService::class.java.name, restart.component!!.className)
        assertFalse(restart.getBooleanExtra("net.veldevel.KEEP_POLICY", true))
    }

    @Test
    fun appsPageShowsTheEnforcedOrgPolicy() {
        PolicyStore(app).write(Policy(apps = listOf(AppRule(NOTES, Route.BLOCK))))
        signUp("member")
        api.data.change("member") { it.orgs += api.data.org.id }
        api.data.org.policy = JSONObject("""{"enforced": true, "org": "Example Org", "default": "direct"}""")
        AccountStore(app).run { write(read()!!.with(selectedId = "office-1")) }
        launch()
        open(R.string.split_tunneling, R.string.routing_title)
        // The default-route card and the Notes card both show the org's route, not the device's rules.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(s(R.string.route_direct)) and isSelected()).fetchSemanticsNodes().size == 2 }
    }

    /**
     * On the split-tunneling page [page]: [bad] is refused with [invalid]; [good] is added with [add] to
     * the policy's [rules] and the engine config, then taken out with [remove].
     */
    private fun ruleAddedAndRemoved(page: Int, add: Int, remove: Int, invalid: Int, bad: String, good: String, rules: (Policy) -> List<String>) {
        launch()
        open(R.string.split_tunneling, page)
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput(bad)
        click(s(add))
        refused(invalid)
        field.performTextClearance()
        field.performTextInput(good)
        click(s(add))
        await { rules(policy()) == listOf(good) }
        assertTrue(engineConfig().contains(good))
        click(hasContentDescription(s(remove)))
        await { rules(policy()).isEmpty() }
    }

    @Test
    fun ipRuleAddedAndRemovedMalformedRefused() = ruleAddedAndRemoved(
        R.string.ip_title, R.string.add, R.string.remove_rule, R.string.ip_invalid, "10.0.0.0/33", "10.0.0.0/8",
    ) { policy -> policy.ips.map { it.cidr.toString() } }

    @Test
    fun domainRuleAddedAndRemovedInvalidRefused() = ruleAddedAndRemoved(
        R.string.domain_rules, R.string.domain_rules_add_action, R.string.domain_rules_remove_value, R.string.domain_invalid,
        "bad..example", "media.example.org",
    ) { policy -> policy.domainRules.map { it.domain } }

    @Test
    fun killSwitchModeSetAndProtectionStatusShown() {
        launch()
        open(R.string.protection_title)
        compose.onNodeWithTag("lockdown_state").assertTextEquals(s(R.string.lockdown_state_unknown))
        compose.onNodeWithTag("kill_all").performClick()
        await { policy().killSwitch == KillSwitchMode.BLOCK_ALL }
        compose.onNodeWithTag("kill_all").assertIsSelected()
        // What the running service reports from VpnService.isAlwaysOn / isLockdownEnabled.
        TunnelRuntime.publishSystem(SystemProtection(alwaysOn = true, lockdown = true))
        compose.onNodeWithTag("lockdown_state").assertTextEquals(s(R.string.lockdown_state_on))
    }

    @Test
    fun contentFiltersListsAndExemptAppReachTheEngineConfig() {
        launch()
        open(R.string.content_blocking)
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[1].performTextInput("ads..example")
        click(s(R.string.block_tracker))
        refused(R.string.domain_invalid)
        fields[1].performTextClearance()
        compose.onNodeWithTag(ContentFilter.TRACKERS.key).performClick()
        compose.onNodeWithTag(ContentFilter.SAFE_SEARCH.key).performClick()
        fields[0].performTextInput("cdn.example.net")
        click(s(R.string.unblock_tracker))
        fields[1].performTextInput("ads.example.com")
        click(s(R.string.block_tracker))
        compose.onNodeWithTag("exempt_add").performClick()
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        click(s(R.string.confirm))
        await {
            policy() == Policy(
                contentFilters = setOf(ContentFilter.TRACKERS, ContentFilter.SAFE_SEARCH),
                allowedDomains = setOf("cdn.example.net"),
                blockedDomains = setOf("ads.example.com"),
                filterExemptApps = setOf(NOTES),
            )
        }
        // The bundled trackers list, safe search, both lists and the exempt app's uid.
        val config = engineConfig()
        listOf("bundled-trackers.srs", "safe-search", "cdn.example.net", "ads.example.com", "$NOTES_UID")
            .forEach { assertTrue(it, config.contains(it)) }

        compose.onNodeWithTag(ContentFilter.TRACKERS.key).performClick()
        compose.onNodeWithTag(ContentFilter.SAFE_SEARCH.key).performClick()
        click(hasContentDescription(s(R.string.restore_tracker)))
        click(hasContentDescription(s(R.string.remove)))
        await { policy().filterExemptApps.isEmpty() }
        click(hasContentDescription(s(R.string.remove)))
        await { policy() == Policy() }
    }

    @Test
    fun connectionMethodAndLineSpeedChosen() {
        launch()
        open(R.string.connection_method)
        click(s(R.string.method_obsidian))
        await { ConnectionMethod.current(app) == ConnectionMethod.OBSIDIAN }
        // The download cap: "Auto" opens the choices.
        compose.onAllNodes(hasText(s(R.string.speed_auto)) and hasClickAction())[0].performClick()
        click("10 ${s(R.string.speed_mbps)}")
        await { ConnectionMethod.speed(app) == LineSpeed(downKbps = 10_000) }
    }

    @Test
    fun nodeIpModeChosenFromHomeTileAndBackToHome() {
        signUp("router")
        launch()
        click(s(R.string.node_address))
        click(s(R.string.node_ip_ipv4))
        await { policy().nodeIpMode == NodeIpMode.IPV4 }
        // A page opened from Home goes back to Home, whose tile shows the choice.
        back()
        compose.waitUntil(5_000) { exists(hasText(s(R.string.node_address)) and hasText(s(R.string.node_ip_ipv4))) }
    }

    @Test
    fun languageSwitchedToPersianAndBack() {
        launch()
        open(R.string.language)
        click(s(R.string.language_persian))
        applyAppLocales()
        // The page, the tabs and the layout direction follow: the back button moves to the right.
        compose.waitUntil(5_000) { exists(hasText("زبان")) }
        assertTrue(exists(hasText("تنظیمات") and hasClickAction()))
        assertTrue(backLeft() > 0.5f)
        click("انگلیسی")
        applyAppLocales()
        compose.waitUntil(5_000) { exists(hasText("Language")) }
        assertTrue(backLeft() < 0.5f)
        assertEquals("en", AppLanguage.current(app))
    }

    @Test
    fun fontSwitched() {
        launch()
        open(R.string.font_title)
        val bundled = fontOf(s(R.string.font_title))
        click(s(R.string.font_system))
        compose.waitForIdle()
        assertTrue(fontOf(s(R.string.font_title)) != bundled)
        assertEquals("system", app.getSharedPreferences("font", 0).getString("family", null))
        click(s(R.string.font_sang))
        compose.waitForIdle()
        assertEquals(bundled, fontOf(s(R.string.font_title)))
    }

    @Test
    fun mockLocationNeedsPlanThenRunsAndStops() {
        signUp("mapper")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Developer options: this app is the mock-location app.
        shadowOf(app.getSystemService(AppOpsManager::class.java)!!)
            .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        launch()
        open(R.string.mock_location_title)
        click(s(R.string.mock_location_start))
        compose.waitUntil(5_000) { exists(hasText(s(R.string.feature_subscription_required))) }
        click(s(R.string.cancel))
        assertNull(shadowOf(app).nextStartedService)

        api.setPaid("mapper")
        scenario!!.close()
        launch()
        open(R.string.mock_location_title)
        // Paid: Start waits for a place on the map.
        compose.waitUntil(10_000) { exists(hasText(s(R.string.mock_location_start)) and isNotEnabled()) }
        compose.onNodeWithTag("fake-location-map").performTouchInput { swipeLeft() }
        // The unpaid session's save stopped the (idle) service; Android drops such a stop, the host too.
        while (shadowOf(app).nextStoppedService != null) Unit
        click(s(R.string.mock_location_start))
        Host.serve()
        await { MockLocationService.state.value is MockLocationStatus.Active }
        val fed = (MockLocationService.state.value as MockLocationStatus.Active).coordinates
        val gps = app.getSystemService(LocationManager::class.java)!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        assertEquals(fed.longitude, gps!!.longitude, 1e-6)
        click(s(R.string.mock_location_stop))
        Host.serve()
        await { MockLocationService.state.value == MockLocationStatus.Off }
    }

    @Test
    fun aboutShowsVersionAndChecksStableThenBeta() {
        launch()
        api.data.release = StandInRelease("0.12.0", mapOf("universal" to "https://updates.example/a.apk"), "https://updates.example/android/")
        api.data.betaRelease = StandInRelease("0.13.0", mapOf("universal" to "https://updates.example/b.apk"), "https://updates.example/android/")
        open(R.string.about_title)
        compose.waitUntil(5_000) { exists(hasText(s(R.string.about_version, "0.11.123"))) }
        compose.waitUntil(10_000) { exists(hasText(s(R.string.update_available, "0.12.0"))) }
        // The beta opt-in: checked at once, kept for the next visit.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(10_000) { exists(hasText(s(R.string.update_available, "0.13.0"))) }
        back()
        click(s(R.string.about_title))
        compose.waitUntil(10_000) { exists(hasText(s(R.string.update_available, "0.13.0"))) }
        assertTrue(app.getSharedPreferences("sang_update", 0).getBoolean("beta", false))
    }

    private fun signUp(name: String) =
        runBlocking { ClientDependencies.create(app).accounts.signup(name, "correct-horse-battery", "") }

    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(15_000) { exists(hasText(s(R.string.settings)) and hasClickAction()) }
    }

    /** The Settings tab, then the page rows with these titles. */
    private fun open(vararg titles: Int) {
        click(s(R.string.settings))
        titles.forEach { click(s(it)) }
    }

    private fun click(text: String) = click(hasText(text) and hasClickAction())

    /** Waits for the node (the page may still be taking the last change), then taps it. */
    private fun click(matcher: SemanticsMatcher) {
        compose.waitUntil(5_000) { exists(matcher) }
        compose.onAllNodes(matcher).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun back() = click(hasContentDescription(s(R.string.back)) and hasClickAction())

    private fun exists(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the app to hold and show the change; whatever it holds is what it stored. */
    private fun await(condition: () -> Boolean) {
        compose.waitUntil(5_000, condition)
        compose.waitForIdle()
        assertEquals(policy(), PolicyStore(app).read())
    }

    /** The policy the app holds (AppModel's state, which the pages render). */
    private fun policy(): Policy {
        lateinit var model: AppModel
        scenario!!.onActivity { model = ViewModelProvider(it)[AppModel::class.java] }
        return model.state.value.policy
    }

    /** The error dialog names the refusal; the stored policy is untouched. */
    private fun refused(message: Int) {
        compose.waitUntil(5_000) { exists(hasText(s(message))) }
        click(s(R.string.dismiss))
        assertEquals(Policy(), policy())
    }

    /** The engine config SangVpnService builds from the stored settings (no engine runs). */
    private fun engineConfig(): String {
        val policy = AccountStore(app).effectivePolicy(policy())
        val paths = policy.enabledFilters().associate { it.key to ContentBlocklistStore(app).initialPath(it.key) }
        return EngineConfig.create(
            null, policy, mapOf(NOTES to NOTES_UID), true, "p".repeat(32),
            contentPaths = paths, speed = ConnectionMethod.speed(app),
        ).replace("\\/", "/")
    }

    /** Android's part on a language change: apply the app's locales to the configuration, restart the activity. */
    private fun applyAppLocales() {
        val locales = app.getSystemService(LocaleManager::class.java)!!.applicationLocales
        val locale = locales[0] ?: java.util.Locale.ENGLISH
        val rtl = TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL
        RuntimeEnvironment.setQualifiers("+${locale.language}-${if (rtl) "ldrtl" else "ldltr"}")
        scenario!!.recreate()
        compose.waitForIdle()
    }

    /** Left edge of the page's back button, as a share of the window's width. */
    private fun backLeft(): Float {
        val node = compose.onNode(hasContentDescription(s(R.string.back)) and hasClickAction()).fetchSemanticsNode()
        return node.boundsInRoot.left / app.resources.displayMetrics.widthPixels
    }

    /** The font family a text is laid out with. */
    private fun fontOf(text: String): Any? {
        val node = compose.onAllNodes(hasText(text)).onFirst().fetchSemanticsNode()
        val layouts = mutableListOf<TextLayoutResult>()
        node.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.first().layoutInput.style.fontFamily
    }

    private companion object {
        const val NOTES = "org.example.notes"
        const val NOTES_UID = 10_123
    }
}

/**
 * Android's test location providers, which the host lacks: what the mock-location app feeds a test
 * provider becomes that provider's last known location.
 */
@Implements(LocationManager::class)
class ShadowTestProviders : ShadowLocationManager() {
    @Suppress("UNUSED_PARAMETER")
    @Implementation
    protected fun addTestProvider(
        provider: String, network: Boolean, satellite: Boolean, cell: Boolean, cost: Boolean,
        altitude: Boolean, speed: Boolean, bearing: Boolean, power: Int, accuracy: Int,
    ) = setProviderEnabled(provider, false)

    @Implementation
    protected fun setTestProviderEnabled(provider: String, enabled: Boolean) = setProviderEnabled(provider, enabled)

    @Suppress("DEPRECATION")
    @Implementation
    protected fun setTestProviderLocation(provider: String, location: Location) = setLastKnownLocation(provider, location)

    @Implementation
    protected fun removeTestProvider(provider: String) = removeProvider(provider)
}
