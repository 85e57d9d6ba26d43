/*
 * Builds a ContinuityLog whose Store reads and writes strings in the "continuity" shared
 * preferences. A missing key reads as null, and each put is applied asynchronously through its own
 * edit.
 */
package net.veldevel.android.vpn

import android.content.Context
import net.veldevel.policy.ContinuityLog

/** Continuity log backed by shared preferences. */
object ContinuityPrefs {
    fun log(context: Context): ContinuityLog {
        val prefs = context.getSharedPreferences("continuity", Context.MODE_PRIVATE)
        return ContinuityLog(object : ContinuityLog.Store {
            override fun getString(key: String) = prefs.getString(key, null)
            override fun putString(key: String, value: String) {
                prefs.edit().putString(key, value).apply()
            }
        })
    }
}
