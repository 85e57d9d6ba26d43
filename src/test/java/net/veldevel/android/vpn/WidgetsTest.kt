package net.veldevel.android.vpn

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import net.veldevel.android.Host
import net.veldevel.android.MainActivity
import net.veldevel.android.R
import net.veldevel.android.account.AccountApi
import net.veldevel.android.account.AccountRepository
import net.veldevel.android.account.AccountStore
import net.veldevel.android.setPaid
import net.veldevel.policy.TrafficMeter
import net.veldevel.policy.TrafficSnapshot
import net.veldevel.standin.ApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/*
 * The eight home-screen widgets as a launcher hosts them (ShadowAppWidgetManager): what each shows
 * signed out, signed in and idle, and connected with traffic; and the taps that toggle the tunnel
 * and pick a server.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the shadow is looked up anew on each use.
     */
    private val host get() = shadowOf(AppWidgetManager.getInstance(app))
    private var standIn: ApiStandIn? = null

    /**
     * OUT is signed out, IDLE signed in with the tunnel stopped, LIVE connected with a traffic
     * snapshot.
     */
    private enum class State { OUT, IDLE, LIVE }

    /**
     * check is run with a Checks receiver, the state and the snapshot, which is null in every
     * state but LIVE.
     */
    private class Widget(
        val type: Class<out SangWidgetBase>,
        val layout: Int,
        val check: Checks.(State, TrafficSnapshot?) -> Unit,
    )

    /** Assertions on one widget's applied view; failures name the widget and the state. */
    private inner class Checks(val view: View, val where: String) {
        /**
         * The !! fails the test when the layout has no such view.
         */
        fun text(id: Int) = view.findViewById<TextView>(id)!!.text.toString()
        /**
         * Only VISIBLE counts as shown; INVISIBLE and GONE are both false.
         */
        fun shown(id: Int) = view.findViewById<View>(id)!!.visibility == View.VISIBLE
        /**
         * The widget and state name is the assertion's message.
         */
        fun eq(expected: Any?, actual: Any?) = assertEquals(where, expected, actual)
    }

    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Expected sizes are formatted with the app's context, so they follow its locale.
     */
    private fun size(bytes: Long) = Formatter.formatFileSize(app, bytes)
    private fun rate(bytes: Long) = size(bytes) + "/s"
    private fun server(s: State, none: String) = if (s == State.OUT) none else "Amsterdam"
    private fun status(s: State) = str(if (s == State.LIVE) R.string.widget_status_connected else R.string.widget_status_off)
    private fun action(s: State) = str(if (s == State.LIVE) R.string.disconnect else R.string.connect)
    /**
     * 30L shl 30 is 30 GiB: the 50 GiB plan minus the 20 GiB used that signIn sets.
     */
    private val left get() = size(30L shl 30)

    private val widgets = listOf(
        Widget(SangWidgetProvider::class.java, R.layout.widget_connect) { s, _ ->
            eq(server(s, str(R.string.app_name)), text(R.id.widget_title))
            eq(status(s), text(R.id.widget_status))
            // The power icon carries the action only in its content description.
            eq(action(s), view.findViewById<View>(R.id.widget_power_icon)!!.contentDescription)
        },
        Widget(SangDashboardWidget::class.java, R.layout.widget_dashboard) { s, t ->
            eq(server(s, str(R.string.widget_server_none)), text(R.id.widget_server))
            // The chart shows only while live and the server list only otherwise.
            eq(s == State.LIVE, shown(R.id.widget_chart_box))
            eq(s != State.LIVE, shown(R.id.widget_list))
            // The down rate is the latest sample's, not the session total.
            if (t != null) eq(rate(t.latest.down), text(R.id.widget_down))
            if (s == State.OUT) eq(str(R.string.widget_no_servers), text(R.id.widget_list_title))
            if (s == State.IDLE) eq("Amsterdam", text(R.id.widget_row1_name))
            eq(action(s), text(R.id.widget_action))
        },
        Widget(SangDataWidget::class.java, R.layout.widget_data) { s, _ ->
            eq(if (s == State.OUT) str(R.string.widget_sign_in) else left, text(R.id.widget_value))
            eq(if (s == State.OUT) "" else str(R.string.widget_data_of, size(50L shl 30)), text(R.id.widget_detail))
            // 30 GiB left of 50 is 60 percent, so the bar shows the share left; signed out it is
            // 0.
            eq(if (s == State.OUT) 0 else 60, view.findViewById<ProgressBar>(R.id.widget_progress)!!.progress)
        },
        Widget(SangOverviewWidget::class.java, R.layout.widget_overview) { s, t ->
            eq(server(s, str(R.string.widget_server_none)), text(R.id.widget_title))
            eq(str(if (s == State.LIVE) R.string.widget_downloaded else R.string.widget_data_left), text(R.id.widget_cell1_label))
            when (s) {
                State.OUT -> eq("—" to "—", text(R.id.widget_cell1_value) to text(R.id.widget_cell2_value))
                // 1234, set as sang in signIn, is shown with a grouping comma.
                State.IDLE -> eq(left to "1,234", text(R.id.widget_cell1_value) to text(R.id.widget_cell2_value))
                // While live the first cell holds the session download and the third the data
                // left.
                State.LIVE -> eq(size(t!!.down) to left, text(R.id.widget_cell1_value) to text(R.id.widget_cell3_value))
            }
            eq(action(s), text(R.id.widget_action))
        },
        Widget(SangPowerWidget::class.java, R.layout.widget_power) { s, _ ->
            eq("${action(s)}, ${status(s)}", view.findViewById<View>(R.id.widget_power_button)!!.contentDescription)
            eq(action(s), text(R.id.widget_power_label))
        },
        Widget(SangServersWidget::class.java, R.layout.widget_servers) { s, _ ->
            eq(str(when (s) {
                State.OUT -> R.string.widget_no_servers
                State.IDLE -> R.string.widget_servers_title
                State.LIVE -> R.string.widget_servers_locked
            }), text(R.id.widget_title))
            // Server rows appear only when signed in.
            eq(s != State.OUT, shown(R.id.widget_row1))
            // The first row is the selected server and carries the mark.
            if (s != State.OUT) eq("Amsterdam" to true, text(R.id.widget_row1_name) to shown(R.id.widget_row1_mark))
            // The fourth row stays hidden in every state checked.
            eq(false, shown(R.id.widget_row4))
            eq(status(s), text(R.id.widget_status))
        },
        Widget(SangSessionWidget::class.java, R.layout.widget_session) { s, t ->
            eq(t != null, shown(R.id.widget_totals))
            if (t == null) {
                eq(status(s), text(R.id.widget_value))
                eq(server(s, str(R.string.widget_server_none)), text(R.id.widget_footer))
            } else {
                eq(str(R.string.widget_session_totals, size(t.down), size(t.up)), text(R.id.widget_detail))
                // The exit address is the one recorded by connectWithTraffic.
                eq(str(R.string.widget_exit_ip, "192.0.2.7"), text(R.id.widget_footer))
            }
        },
        Widget(SangSpeedWidget::class.java, R.layout.widget_speed) { s, t ->
            eq(server(s, str(R.string.app_name)), text(R.id.widget_title))
            eq(s == State.LIVE, shown(R.id.widget_chart_box))
            // With traffic the up rate is shown; without it the idle prompt is.
            if (t != null) eq(rate(t.latest.up), text(R.id.widget_up))
            else eq(str(R.string.widget_tap_connect), text(R.id.widget_idle))
        },
    )

    @Before
    fun setUp() = Host.install()

    @After
    fun tearDown() {
        Host.stopServices()
        // TunnelRuntime is shared across tests, so traffic and phase are reset here.
        TunnelRuntime.publishTraffic(null)
        TunnelRuntime.publish(TunnelPhase.STOPPED)
        standIn?.stop()
    }

    /** A paid account (50 GB, 20 GB used) signed in through the account layer, as the app does it. */
    private fun signIn() {
        val standIn = ApiStandIn.start().also { standIn = it }
        val accounts = AccountRepository(AccountApi(app), AccountStore(app))
        runBlocking {
            val session = accounts.signup("widget.user", "widget-password-1", "widget@example.com")
            standIn.setPaid("widget.user")
            // 20 GiB used leaves the 30 GiB the data checks expect; sang feeds the overview's
            // second cell.
            standIn.data.change("widget.user") { it.usedBytes = 20L shl 30; it.sang = 1234 }
            accounts.refresh(session)
        }
    }

    /** The tunnel connected with traffic, published as the service publishes it, then its widget refresh. */
    private fun connectWithTraffic(): TrafficSnapshot {
        // Three readings one second apart; the last, with the exit address, is the snapshot the
        // widgets show.
        val meter = TrafficMeter()
        val now = System.currentTimeMillis()
        meter.record(0, 0, now - 2_000)
        meter.record(1_000_000, 4_000_000, now - 1_000)
        val traffic = meter.record(3_000_000, 12_000_000, now, "192.0.2.7")
        // Phase first, then traffic, then a refresh that redraws every widget with both.
        TunnelRuntime.publish(TunnelPhase.CONNECTED)
        TunnelRuntime.publishTraffic(traffic)
        SangWidgetProvider.refresh(app)
        return traffic
    }

    private fun tap(widget: Int, view: Int) {
        // Clicks the view in the applied widget; idling the main looper runs whatever the click
        // posted before the test checks.
        host.getViewFor(widget).findViewById<View>(view)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachWidgetShowsTheCurrentState() {
        // Ids keep the list's order, so ids[i] is the instance of widgets[i].
        val ids = widgets.map { host.createWidget(it.type, it.layout) }
        fun checkAll(state: State, traffic: TrafficSnapshot?) = widgets.forEachIndexed { i, widget ->
            widget.check(Checks(host.getViewFor(ids[i]), "${widget.type.simpleName} $state"), state, traffic)
        }
        checkAll(State.OUT, null)
        signIn() // the account save redraws every widget
        checkAll(State.IDLE, null)
        checkAll(State.LIVE, connectWithTraffic())
    }

    @Test
    fun powerWidgetTogglesTheTunnel() {
        signIn()
        ShadowVpnService.setPrepareResult(null) // VPN consent given
        val id = host.createWidget(SangPowerWidget::class.java, R.layout.widget_power)
        fun description() = host.getViewFor(id).findViewById<View>(R.id.widget_power_button)!!.contentDescription.toString()

        tap(id, R.id.widget_power_button)
        // peekNextStartedService reads the started service without taking it off the queue.
        assertEquals(SangVpnService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        Host.serve() // the service starts, publishes STARTING and redraws the widgets
        // The widget was redrawn by the service's start, so its description already reads as
        // disconnect.
        assertTrue(TunnelRuntime.state.value.active)
        assertTrue(description(), description().startsWith(str(R.string.disconnect)))

        tap(id, R.id.widget_power_button)
        val off = "${str(R.string.connect)}, ${str(R.string.widget_status_off)}"
        // The service publishes STOPPED before it redraws the widgets: the wait ends on the redrawn widget.
        Host.runUntil(10_000) { description() == off }
        // Runs whatever is still posted before the phase and description are asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TunnelPhase.STOPPED, TunnelRuntime.state.value.phase)
        assertEquals(off, description())
    }

    @Test
    fun connectWidgetTogglesTheTunnel() {
        signIn()
        // No VPN consent yet: the tap opens the app and starts nothing.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val id = host.createWidget(SangWidgetProvider::class.java, R.layout.widget_connect)
        tap(id, R.id.widget_root)
        // Without consent the tap opens MainActivity and starts no service.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedService)

        // A running tunnel can always be stopped from the widget: the tap sends the service its stop.
        TunnelRuntime.publish(TunnelPhase.CONNECTED)
        // The refresh rebuilds the widget for the connected phase, so the next tap sends the stop.
        SangWidgetProvider.refresh(app)
        tap(id, R.id.widget_root)
        val stop = shadowOf(app).nextStartedService
        // The stop is a service start with the STOP action, not a broadcast.
        assertEquals(SangVpnService::class.java.name to "net.veldevel.STOP", stop.component!!.className to stop.action)
    }

    @Test
    fun serversWidgetSelectsAServer() {
        signIn()
        val id = host.createWidget(SangServersWidget::class.java, R.layout.widget_servers)
        fun mark(row: Int) = host.getViewFor(id).findViewById<View>(row)!!.visibility

        tap(id, R.id.widget_row2) // Frankfurt, ready
        // The selection is saved in AccountStore.
        assertEquals("fra-1", AccountStore(app).read()!!.selectedId)
        // The mark moves to the tapped row and leaves the first.
        assertEquals(View.VISIBLE to View.INVISIBLE, mark(R.id.widget_row2_mark) to mark(R.id.widget_row1_mark))

        tap(id, R.id.widget_row3) // Paris is not ready: the row opens the app instead
        // The selection is unchanged after the tap on a server that is not ready.
        assertEquals("fra-1", AccountStore(app).read()!!.selectedId)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
