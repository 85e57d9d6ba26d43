/*
 * Maps each selectable connection method to a WayIn (null for AUTO) plus title and hint string
 * resources, and keeps the user's choices in the "sang_method" shared preferences. The method,
 * routing mode, relay and line speed each live under their own keys. setRouting writes both the
 * "indirect_mode" string and the "indirect" boolean, and indirectMode hands both, with the relay,
 * to IndirectMode.saved, so the two stay in step when written through this class.
 */
package net.veldevel.android.vpn

import android.content.Context
import net.veldevel.android.R
import net.veldevel.policy.IndirectMode
import net.veldevel.policy.LineSpeed
import net.veldevel.policy.WayIn
import net.veldevel.policy.throughDns

/** Connection methods and the persisted choices (method, indirect mode, relay, speed). */
enum class ConnectionMethod(val way: WayIn?, val title: Int, val hint: Int) {
    AUTO(null, R.string.method_auto, R.string.method_auto_hint),
    AMETHYST(WayIn.REALITY, R.string.method_amethyst, R.string.method_amethyst_hint),
    OBSIDIAN(WayIn.HYSTERIA, R.string.method_obsidian, R.string.method_obsidian_hint),
    SODALITE(WayIn.WEBSOCKET, R.string.method_sodalite, R.string.method_sodalite_hint),
    MALACHITE(WayIn.SHADOWSOCKS, R.string.method_malachite, R.string.method_malachite_hint),
    LAZURITE(WayIn.WIREGUARD, R.string.method_lazurite, R.string.method_lazurite_hint),
    CHAROITE(WayIn.CDN, R.string.method_charoite, R.string.method_charoite_hint),
    LAPIS(WayIn.SOAR, R.string.method_lapis, R.string.method_lapis_hint),
    AGATE(WayIn.COTTEN, R.string.method_agate, R.string.method_agate_hint),
    JASPER(WayIn.MASTER, R.string.method_jasper, R.string.method_jasper_hint),
    TURQUOISE(WayIn.DNS, R.string.method_turquoise, R.string.method_turquoise_hint),
    ;

    companion object {
        /**
         * first throws NoSuchElementException when no entry carries the given way.
         */
        fun of(way: WayIn) = entries.first { it.way == way }

        /**
         * Every accessor below goes through this helper, so all keys share one preferences file.
         */
        private fun prefs(context: Context) =
            context.applicationContext.getSharedPreferences("sang_method", Context.MODE_PRIVATE)

        fun current(context: Context): ConnectionMethod {
            val name = prefs(context).getString("method", null)
            // A stored name that matches no entry yields AUTO. So does an entry whose way reports
            // throughDns, even though set would have stored it.
            return entries.firstOrNull { it.name == name && (it.way == null || !it.way.throughDns) } ?: AUTO
        }
        fun set(context: Context, method: ConnectionMethod) {
            prefs(context).edit().putString("method", method.name).apply()
        }
        /** Saved indirect routing mode. */
        fun indirectMode(context: Context): IndirectMode =
            IndirectMode.saved(
                prefs(context).getString("indirect_mode", null),
                prefs(context).getBoolean("indirect", false),
                relay(context),
            )

        /**
         * True for every mode other than OFF.
         */
        fun indirect(context: Context): Boolean =
            indirectMode(context) != IndirectMode.OFF
        fun setRouting(context: Context, mode: IndirectMode, relay: String) {
            prefs(context).edit()
                .putString("indirect_mode", mode.value)
                .putString("relay", relay)
                .putBoolean("indirect", mode != IndirectMode.OFF)
                .apply()
        }
        /**
         * Enabling picks NEEDED, and either way the current relay is kept.
         */
        fun setIndirect(context: Context, enabled: Boolean) =
            setRouting(context, if (enabled) IndirectMode.NEEDED else IndirectMode.OFF, relay(context))
        /** Relay server id; empty when unset. */
        fun relay(context: Context) = prefs(context).getString("relay", "") ?: ""
        /**
         * Writes only the relay key and leaves the indirect mode keys as they were.
         */
        fun setRelay(context: Context, id: String) {
            prefs(context).edit().putString("relay", id).apply()
        }
        /** Line speed in kbit/s. */
        fun speed(context: Context): LineSpeed =
            runCatching {
                val p = prefs(context)
                // The kbit/s keys win as soon as either exists, and a missing partner then reads
                // as 0. Without them, the legacy values are multiplied, so a stored speed_down of
                // 5 becomes 5000 kbit/s. Any read error falls back to a default LineSpeed.
                if (p.contains("speed_down_kbps") || p.contains("speed_up_kbps")) {
                    LineSpeed(p.getInt("speed_down_kbps", 0), p.getInt("speed_up_kbps", 0))
                } else {
                    // Legacy keys are scaled by 1000 to kbit/s.
                    LineSpeed(p.getInt("speed_down", 0) * 1000, p.getInt("speed_up", 0) * 1000)
                }
            }.getOrElse { LineSpeed() }

        /**
         * Removing the legacy keys here means later reads of speed always take the kbit/s branch.
         */
        fun setSpeed(context: Context, speed: LineSpeed) {
            prefs(context).edit()
                .putInt("speed_down_kbps", speed.downKbps)
                .putInt("speed_up_kbps", speed.upKbps)
                .remove("speed_down")
                .remove("speed_up")
                .apply()
        }
    }
}
