/*
 * Builds a one-shot snapshot of everything the VPN home-screen widget shows. The companion `load`
 * reads the app-language context and its locale, the account session from `AccountStore`, and the
 * current phase and traffic from `TunnelRuntime`, then passes them to the constructor. Widget code
 * then reads the derived flags and calls the formatting helpers. Each helper routes its text
 * through `isolate`, so numbers, sizes and dates keep their order inside right-to-left text.
 */
package net.veldevel.android.vpn

import android.content.Context
import android.graphics.Color
import android.text.BidiFormatter
import android.text.TextUtils
import android.text.format.Formatter
import android.view.View

import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale

import net.veldevel.android.AppLanguage
import net.veldevel.android.R
import net.veldevel.android.account.AccountStore
import net.veldevel.android.account.ServerNode
import net.veldevel.policy.TrafficSnapshot

class WidgetModel(
    val context: Context,
    val locale: Locale,
    val rtl: Boolean,
    val phase: TunnelPhase,
    val signedIn: Boolean,
    val serverName: String?,
    val serverReady: Boolean?,
    val quota: Long,
    val used: Long,
    val expiresAt: Long,
    val sang: Long,
    val down: Long?,
    val up: Long?,
    val servers: List<ServerNode>,
    val selectedId: String?,
    val traffic: TrafficSnapshot?
) {
    private val bidi = BidiFormatter.getInstance(locale)
    /**
     * Starting and guarded count as active together with connected; every other phase is treated
     * as idle.
     */
    val active = phase == TunnelPhase.STARTING || phase == TunnelPhase.GUARDED || phase == TunnelPhase.CONNECTED
    /**
     * Being connected also needs a traffic snapshot, so a connected phase without traffic reads as
     * not connected.
     */
    val connected = phase == TunnelPhase.CONNECTED && traffic != null
    val remaining = (quota - used).coerceAtLeast(0)
    /**
     * A zero or negative quota gives 0 and avoids dividing by zero. For example, quota 1000 and
     * used 250 leave 750, which gives 75. Use above the quota leaves `remaining` at 0.
     */
    val remainingPercent = if (quota <= 0) 0 else (remaining * 100 / quota).toInt().coerceIn(0, 100)

    /**
     * Wraps the text with the locale's bidi isolation, so mixed-direction text does not reorder
     * it.
     */
    fun isolate(value: String): String = bidi.unicodeWrap(value)

    fun size(bytes: Long) = isolate(Formatter.formatFileSize(context, bytes))
    fun number(value: Long) = isolate(NumberFormat.getIntegerInstance(locale).format(value))
    /**
     * Negative rates are clamped to zero before formatting.
     */
    fun rate(bytesPerSecond: Long) = isolate("${Formatter.formatFileSize(context, bytesPerSecond.coerceAtLeast(0))}/s")

    fun sessionTime(): String {
        val since = traffic?.since ?: return ""
        // Elapsed time is measured from `traffic.since` in milliseconds, and a clock set back
        // clamps to 0. For example, 3725 seconds formats as "1:02:05". `Locale.ROOT` keeps ASCII
        // digits and the fixed pattern.
        val seconds = (System.currentTimeMillis() - since).div(1000).coerceAtLeast(0)
        return isolate(
            String.format(
                Locale.ROOT,
                "%d:%02d:%02d",
                seconds / 3600,
                seconds % 3600 / 60,
                seconds % 60
            )
        )
    }

    /**
     * Converts epoch seconds to the milliseconds that `Date` expects.
     */
    fun date(epochSeconds: Long): String =
        isolate(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(epochSeconds * 1_000)))

    fun statusText(): String = context.getString(
        when (phase) {
            TunnelPhase.CONNECTED -> R.string.widget_status_connected
            TunnelPhase.STARTING -> R.string.vpn_starting
            TunnelPhase.GUARDED -> R.string.widget_status_reconnecting
            else -> R.string.widget_status_off
        }
    )

    /**
     * Groups the phases the same way as `statusText`: connected, then starting or guarded, then
     * everything else.
     */
    fun stateColor(): Int = when (phase) {
        TunnelPhase.CONNECTED -> Color.parseColor("#7FE3A5")
        TunnelPhase.STARTING, TunnelPhase.GUARDED -> Color.parseColor("#FFD27F")
        else -> Color.parseColor("#8292B5")
    }

    companion object {
        fun load(context: Context): WidgetModel {
            val appContext = AppLanguage.wrap(context.applicationContext)
            val locale = appContext.resources.configuration.locales[0] ?: Locale.getDefault()
            val rtl = TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL
            // Returns a null session if the store is not managed or reading it throws. A null
            // session sets `signedIn` to false, zeroes the quota fields and leaves the server list
            // empty.
            val session = runCatching { AccountStore(appContext).takeIf { it.managed }?.read() }.getOrNull()
            val selected = session?.selected
            val traffic = TunnelRuntime.traffic.value
            val state = TunnelRuntime.state.value.phase
            return WidgetModel(
                context = appContext,
                locale = locale,
                rtl = rtl,
                phase = state,
                signedIn = session != null,
                serverName = when {
                    session == null -> null
                    // When no server is chosen, the name comes from a string resource and
                    // `serverReady` stays null instead of the selected server's readiness.
                    session.noServerSelected -> appContext.getString(R.string.no_server_name)
                    else -> selected?.name
                },
                serverReady = if (session?.noServerSelected == true) null else selected?.ready,
                quota = session?.user?.quota ?: 0,
                used = session?.user?.used ?: 0,
                expiresAt = session?.user?.expiresAt ?: 0,
                sang = session?.user?.sang ?: 0,
                down = traffic?.down,
                up = traffic?.up,
                servers = session?.servers.orEmpty(),
                selectedId = session?.selectedId,
                traffic = traffic
            )
        }
    }
}
