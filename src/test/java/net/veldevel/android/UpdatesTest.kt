package net.veldevel.android

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Build
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import net.veldevel.android.update.AppUpdater
import net.veldevel.android.update.UpdateProgress
import net.veldevel.android.update.UpdateResultReceiver
import net.veldevel.android.vpn.TunnelPhase
import net.veldevel.android.vpn.TunnelRuntime
import net.veldevel.standin.ApiStandIn
import net.veldevel.standin.GATE_ADDRESS
import net.veldevel.standin.GATE_PORT
import net.veldevel.standin.GateStandIn
import net.veldevel.standin.StandInRelease
import net.veldevel.standin.UpdateHost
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
import org.robolectric.annotation.Config

/**
 * Updates, blackout banner, diagnostics and office presence on MainActivity, against the API and engine
 * stand-ins. BlackoutController is instrumented so that its clock is Robolectric's (its looks are minutes apart).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["net.veldevel.android.BlackoutController"])
class UpdatesTest {
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var api: ApiStandIn
    private val compose = createAndroidComposeRule<MainActivity>()
    private val updatePrefs get() = app.getSharedPreferences("sang_update", Context.MODE_PRIVATE)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            Host.install()
            api = ApiStandIn.start()
            // Every address the engine, the probe or the blackout look names goes to a closed loopback port.
            System.setProperty(LOOPBACK, "*=127.0.0.1:9")
            app.getSharedPreferences("sang_welcome", Context.MODE_PRIVATE).edit().putBoolean("done", true).commit()
        }

        override fun after() {
            Host.stopServices()
            api.stop()
            listOf(LOOPBACK, ApiStandIn.PROPERTY).forEach(System::clearProperty)
        }
    }).around(compose)

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun shown(label: String) = compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(millis: Long = 20_000, done: () -> Boolean) = compose.waitUntil(millis) {
        Host.serve()
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    /** Runs the app for [millis] of real time. */
    private fun pump(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitFor(millis + 10_000) { System.currentTimeMillis() > end }
    }

    private fun click(label: String) {
        waitFor { compose.onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(label) and hasClickAction()).performClick()
    }

    /** [version] offered on the stand-in for this device's ABI; the app starts again to look. */
    private fun offer(version: String) {
        val abi = Build.SUPPORTED_ABIS.first()
        api.data.release = StandInRelease(version, mapOf(abi to "https://updates.example/android/veldevel-$abi.apk"), "https://updates.example/android/")
        compose.activityRule.scenario.recreate()
    }

    /** The app's model with the stand-in account [name] signed up. */
    private fun signedUp(name: String): AppModel {
        waitFor { shown(text(R.string.home)) }
        val model = ViewModelProvider(compose.activity)[AppModel::class.java]
        model.signUp(name, PASSWORD, "")
        waitFor { model.state.value.account != null && !model.state.value.accountBusy }
        return model
    }

    @Test
    fun updateOfferAppearsAndStaysDismissed() {
        offer("0.12.0")
        waitFor { shown(text(R.string.update_modal_body, "0.12.0")) }
        click(text(R.string.update_later))
        assertEquals("0.12.0", updatePrefs.getString("dismissed", null))
        // Started again with the same release: no offer. A newer one is offered again.
        compose.activityRule.scenario.recreate()
        pump(3_000)
        assertFalse(shown(text(R.string.update_modal_title)))
        offer("0.12.1")
        waitFor(3_000) { shown(text(R.string.update_modal_body, "0.12.1")) }
    }

    @Test
    fun updateInstallsThroughPackageInstallerAndKeepsOtherPrefs() {
        updatePrefs.edit().putBoolean("beta", true).putString("dismissed", "0.11.0").commit()
        val packages = shadowOf(app.packageManager)
        packages.setCanRequestPackageInstalls(true)
        val staged = File(app.getExternalFilesDir(null) ?: app.filesDir, "updates/update.apk")
        packages.setPackageArchiveInfo(staged.path, PackageInfo().apply {
            packageName = app.packageName
            versionName = "0.12.0"
            longVersionCode = 200
        })
        UpdateHost(api).use { host ->
            offer("0.12.0")
            waitFor { shown(text(R.string.update_modal_body, "0.12.0")) }
            click(text(R.string.update_now))
            // The package went through the download host into an installer session for this app, committed: the
            // shadow installer then reports to the receiver, without a status (taken as a failure).
            val installer = app.packageManager.packageInstaller
            waitFor { installer.allSessions.isNotEmpty() && AppUpdater.progress.value == UpdateProgress.Failed }
            assertEquals(app.packageName, installer.allSessions.single().appPackageName)
            assertEquals(listOf("updates.example:443"), host.tunnels)
            assertEquals("0.12.0", updatePrefs.getString("version", null))
        }
        // The system installer's report of the installed update.
        app.sendBroadcast(Intent(app, UpdateResultReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        waitFor { AppUpdater.progress.value == UpdateProgress.Idle }
        // Only the update's own keys went.
        assertFalse(updatePrefs.contains("url"))
        assertTrue(updatePrefs.getBoolean("beta", false))
        assertEquals("0.11.0", updatePrefs.getString("dismissed", null))
    }

    @Test
    fun updaterRefusesOtherHostsAndCleanupKeepsOtherPrefs() {
        // The site's own host is not a download host: refused before anything is fetched.
        AppUpdater.start(app, "https://site.example/android/veldevel.apk", "0.12.0")
        assertEquals(UpdateProgress.Failed, AppUpdater.progress.value)
        // A staged package the app has caught up with is dropped on start, with its keys only.
        val staged = File(app.getExternalFilesDir(null) ?: app.filesDir, "updates/update.apk").apply { writeText("apk") }
        shadowOf(app.packageManager).setPackageArchiveInfo(staged.path, PackageInfo().apply {
            packageName = app.packageName
            longVersionCode = 143
        })
        updatePrefs.edit().putString("version", "0.11.123").putString("url", "https://updates.example/android/a.apk")
            .putBoolean("beta", true).commit()
        AppUpdater.cleanupInstalled(app)
        assertFalse(staged.exists())
        assertFalse(updatePrefs.contains("version") || updatePrefs.contains("url"))
        assertTrue(updatePrefs.getBoolean("beta", false))
    }

    @Test
    fun blackoutBannerShowsOnCutAndGoesWhenItClears() {
        signedUp("bea")
        // A network with a resolver, and neither the well-known exit nor the API answers.
        System.setProperty(ApiStandIn.PROPERTY, "127.0.0.1:9")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply {
            addDnsServer(InetAddress.getByName("127.0.0.53"))
        })
        val banner = text(R.string.blackout_title)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        waitFor { shown(banner) }
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { exit ->
            System.setProperty(LOOPBACK, "1.1.1.1:443=127.0.0.1:${exit.localPort},*=127.0.0.1:9")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
            waitFor { !shown(banner) }
        }
    }

    @Test
    fun diagnosticsCopiedWithNetworkReport() {
        click(text(R.string.settings))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(R.string.about_title)))
        click(text(R.string.about_title))
        compose.onNode(hasText(text(R.string.diagnostics_copy)) and hasClickAction()).performScrollTo().performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        waitFor { clipboard.primaryClip != null }
        val report = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(report, report.lineSequence().first().contains(" ${BuildConfig.VERSION_NAME}, Android "))
        assertTrue(report, report.contains("\nphysical network: "))
        assertTrue(report, report.contains("\nraw TCP edge A (no TLS): ConnectException"))
        // Signed out, no server is selected: the node probes do not run.
        assertFalse(report, report.contains("node certificate"))
    }

    @Test
    fun presenceGatedServerConnectsWhileGateAnswersAndStopsWhenLeaseEnds() {
        GateStandIn().use { gate ->
            System.setProperty(LOOPBACK, "$GATE_ADDRESS:$GATE_PORT=${gate.address},*=127.0.0.1:9")
            api.presence.require("office-1")
            api.presence.grantSeconds = 8
            val model = signedUp("olga")
            api.data.change("olga") { it.orgs += api.data.org.id }
            model.refreshAccount()
            waitFor { model.state.value.account!!.servers.any { it.id == "office-1" } && !model.state.value.accountBusy }
            model.selectServer("office-1")
            waitFor { model.state.value.account!!.selectedId == "office-1" && !model.state.value.accountBusy }
            // No gate answers: the tunnel does not come up.
            gate.up = false
            model.connect()
            waitFor(30_000) { TunnelRuntime.state.value.error == R.string.presence_gate_unreachable }
            assertFalse(TunnelRuntime.state.value.active)
            // The gate answers: presence is proven and the tunnel comes up; the lease then runs out unrenewed.
            gate.up = true
            model.connect()
            waitFor(30_000) { (TunnelRuntime.presence.value?.until ?: 0L) > 0L }
            assertTrue(TunnelRuntime.state.value.active)
            assertEquals(1, gate.answered.get())
            gate.up = false
            waitFor(30_000) { TunnelRuntime.state.value.phase == TunnelPhase.STOPPED }
            assertEquals(R.string.presence_lost, TunnelRuntime.state.value.error)
        }
    }

    private companion object {
        const val LOOPBACK = "veldevel.loopback"
    }
}
