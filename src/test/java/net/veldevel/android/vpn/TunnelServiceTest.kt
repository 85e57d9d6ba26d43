/*
 * Drives the VPN service through AndroidTunnelControl under Robolectric and checks the phases it
 * publishes on TunnelRuntime: connecting once the health probe passes, stopping from the app and
 * from the notification, holding traffic under the kill switch or the guard, reloading on a policy
 * change, counting relayed bytes and reporting an engine refusal. Each test starts with Host
 * installed, no leftover tun peers, a new HealthStandIn and the link written to ProfileVault, and
 * tearDown undoes these. Every wait goes through until, which runs Host.runUntil and fails with
 * the current phase and TunnelRuntime.failure. Whether traffic is held is read by
 * throughSpeedInbound, where a reply of 0 means relayed.
 */
package net.veldevel.android.vpn

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLContext
import net.veldevel.android.Host
import net.veldevel.android.PolicyStore
import net.veldevel.android.R
import net.veldevel.android.ProfileVault
import net.veldevel.android.ShadowTunBuilder
import net.veldevel.policy.EngineConfig
import net.veldevel.policy.KillSwitchMode
import net.veldevel.policy.Policy
import net.veldevel.policy.SpeedTestRouting
import net.veldevel.standin.HealthStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The tunnel through the real SangVpnService and the engine stand-in: an imported link in ProfileVault, the
 * health probe's exits served by [HealthStandIn] on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tunnel = AndroidTunnelControl(app)
    private lateinit var health: HealthStandIn

    /**
     * A getter, so each read takes the latest published state rather than a value captured once.
     */
    private val phase get() = TunnelRuntime.state.value.phase

    @Before
    fun setUp() {
        Host.install()
        // Peers are dropped before the test as well as after, so the peer-count assertions only
        // see tuns opened by this test.
        dropTuns()
        health = HealthStandIn.start()
        // The profile must be in the vault before any start, since the tunnel connects with the
        // imported link.
        ProfileVault(app).write(LINK)
    }

    @After
    fun tearDown() {
        Host.stopServices()
        health.stop()
        dropTuns()
    }

    /**
     * Each peer is closed before the shared list is emptied.
     */
    private fun dropTuns() = ShadowTunBuilder.peers.onEach { it.close() }.clear()

    /**
     * The timeout is in seconds and is converted to milliseconds for Host.runUntil.
     */
    private fun until(what: String, seconds: Int = 20, done: () -> Boolean) =
        assertTrue("timed out waiting for $what (phase $phase, ${TunnelRuntime.failure})", Host.runUntil(seconds * 1000L, done))

    private fun connect() {
        tunnel.start()
        until("connected") { phase == TunnelPhase.CONNECTED }
    }

    /** SOCKS5 CONNECT to the speed-test host through the speed test's inbound (tunnel user): the reply, 0 = relayed. */
    private fun throughSpeedInbound(): Int =
        Socket("127.0.0.1", SpeedTestRouting.PORT).use { socket ->
            socket.soTimeout = 5_000
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            val user = "speed-tunnel".toByteArray()
            // The password comes from the running service's speed route, so this must only be
            // called while an engine is up; the BLOCK_ALL test waits for speedRoute to be non-null
            // first.
            val pass = SangVpnService.speedRoute()!!.tunnelPassword.toByteArray()
            val name = SpeedTestRouting.HOST.toByteArray()
            // One write carries the SOCKS5 greeting offering username/password login together with
            // the login itself, so no reply is read in between.
            output.write(byteArrayOf(5, 1, 2, 1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass)
            output.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf(1, 0xBB.toByte()))
            // The server's method choice and login status are skipped unread.
            input.readNBytes(4)
            // The reply code is read only when the version byte is 5, so a closed stream or a
            // non-SOCKS answer gives -1 and never passes as 0.
            input.read().let { version -> if (version == 5) input.read() else -1 }
        }

    @Test
    fun connectsWithTheImportedProfileOnceTheProbePassesThroughTheSocksInbound() {
        connect()
        assertTrue(health.hits["/cdn-cgi/trace"]!!.get() > 0)
        assertEquals(1, ShadowTunBuilder.peers.size)
        until("the exit address") { TunnelRuntime.traffic.value?.exitIp == HealthStandIn.EXIT_IP }
    }

    @Test
    fun disconnectsFromTheAppAndFromTheNotification() {
        connect()
        tunnel.stop()
        until("stopped by the app") { phase == TunnelPhase.STOPPED }
        // After the stop nothing listens on the probe port any more, so connecting to it fails.
        assertTrue(runCatching { Socket("127.0.0.1", EngineConfig.PROBE_PORT).close() }.isFailure)

        connect()
        // The last notification is the one posted by the second connect.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        val disconnect = notification.actions.single { it.title == app.getString(R.string.disconnect) }
        // Sends the action's PendingIntent as the system would on a tap.
        disconnect.actionIntent.send()
        until("stopped from the notification") { phase == TunnelPhase.STOPPED }
    }

    @Test
    fun blockAllHoldsTrafficWhileReconnectingAndReleasesIt() {
        // Written before connecting, so the first engine already runs under BLOCK_ALL.
        PolicyStore(app).write(Policy(killSwitch = KillSwitchMode.BLOCK_ALL))
        connect()
        assertEquals(0, throughSpeedInbound())

        // With the exits down the reloaded engine's probe cannot pass.
        health.up = false
        tunnel.reload()
        until("reconnecting") { phase != TunnelPhase.CONNECTED }
        // Waits for the guarded engine's speed route so that throughSpeedInbound has a password to
        // send.
        until("the guarded engine") { SangVpnService.speedRoute() != null }
        Host.run(1_000)
        assertNotEquals(TunnelPhase.CONNECTED, phase)
        // Still not connected after a second, and the speed inbound refuses to relay: the kill
        // switch holds traffic.
        assertNotEquals(0, throughSpeedInbound())

        health.up = true
        until("connected again") { phase == TunnelPhase.CONNECTED }
        assertEquals(0, throughSpeedInbound())
    }

    @Test
    fun aPolicyChangeReloadsTheEngine() {
        connect()
        assertEquals(0, throughSpeedInbound())
        // Off the BLOCK_ALL kill switch, the engine is rebuilt released after the probe instead of released live.
        val changed = Policy(killSwitch = KillSwitchMode.OFF, blockedDomains = setOf(SpeedTestRouting.HOST))
        PolicyStore(app).write(changed)
        tunnel.start()
        // The wait ends only when TunnelRuntime reports the written policy as applied and the
        // phase is back to CONNECTED.
        until("the new policy applied") { TunnelRuntime.applied.value == changed && phase == TunnelPhase.CONNECTED }
        // The speed-test host is now in blockedDomains, so the same CONNECT is no longer relayed.
        assertNotEquals(0, throughSpeedInbound())
    }

    @Test
    fun trafficCountersMoveWithTheBytesRelayed() {
        connect()
        until("a traffic sample") { TunnelRuntime.traffic.value != null }
        val before = TunnelRuntime.traffic.value!!.down
        // Null managers take the default key and trust managers; the TLS socket is layered over
        // the tunnel socket and closes it when closed.
        val tls = SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory
            .createSocket(SangVpnService.tunnelSocket(SpeedTestRouting.HOST, 443), SpeedTestRouting.HOST, 443, true)
        tls.use {
            it.getOutputStream().write("GET /__down?bytes=$SIZE HTTP/1.1\r\nHost: ${SpeedTestRouting.HOST}\r\n\r\n".toByteArray())
            // The response holds headers as well as the SIZE-byte body, so it must be longer than
            // SIZE.
            assertTrue(it.getInputStream().readAllBytes().size > SIZE)
        }
        // The down counter must grow by at least the body's SIZE bytes over the baseline taken
        // before the download.
        until("the download counted") { TunnelRuntime.traffic.value!!.down >= before + SIZE }
    }

    @Test
    fun theProbeDecidesWhenTrafficIsHeldAndReleased() {
        val trust = System.getProperty(TRUST)
        // The trust store is pointed at a different path, so the exit's certificate fails the
        // probe's TLS check; the old value is put back below.
        System.setProperty(TRUST, "$trust.none")
        tunnel.start()
        until("the exit refused for its certificate") { "tls: SSLHandshakeException" in Diagnostics.dump("", "") }
        assertNotEquals(TunnelPhase.CONNECTED, phase)
        System.setProperty(TRUST, trust)
        until("connected") { phase == TunnelPhase.CONNECTED }

        health.up = false
        // Guarding a failing link can take longer than the default 20 seconds, so this wait allows
        // 30.
        until("the failing link guarded", 30) { phase == TunnelPhase.GUARDED }
        assertEquals(R.string.vpn_health_failed, TunnelRuntime.state.value.error)
        // Guarded, the speed inbound does not relay.
        assertNotEquals(0, throughSpeedInbound())
        health.up = true
        until("released") { phase == TunnelPhase.CONNECTED }
        assertEquals(0, throughSpeedInbound())
    }

    /**
     * No profile or policy the app accepts gives a config that checkConfig refuses (every link kind, kill switch
     * and filter passes), so the engine's refusal comes at start here: the probe's port is taken. The same branch
     * of the reload handles both.
     */
    @Test
    fun anEngineRefusalIsReportedWhileTheCaptureHoldsTraffic() {
        // Holding the probe port on loopback makes the engine's start fail with a BindException;
        // the socket stays open for the whole block.
        ServerSocket(EngineConfig.PROBE_PORT, 1, InetAddress.getLoopbackAddress()).use {
            tunnel.start()
            until("the failure reported") { TunnelRuntime.state.value.error == R.string.vpn_engine_failed }
            assertEquals(TunnelPhase.GUARDED, phase)
            assertTrue(TunnelRuntime.failure!!.startsWith("BindException"))
            // The capture keeps its one tun while guarded, so traffic stays held during the
            // failure.
            assertEquals(1, ShadowTunBuilder.peers.size)
        }
        // Once the port is freed, the same tunnel connects normally.
        connect()
    }

    private companion object {
        /**
         * Bytes requested from the speed-test host in the traffic test.
         */
        const val SIZE = 300_000
        const val TRUST = "javax.net.ssl.trustStore"
        /**
         * The profile written to ProfileVault before each test.
         */
        val LINK = "vless://0b6cbd0e-3c1e-4d8e-9a57-2f1c4b6a7d90@node.example.net:443?security=reality&type=tcp" +
            "&flow=xtls-rprx-vision&fp=chrome&pbk=${"A".repeat(43)}&sid=ab12&sni=www.example.com#Stand-in"
    }
}
