/*
 * Validates a reported free-test quota and turns its relative reset into an absolute deadline.
 */
package net.veldevel.android.speedtest

import android.os.SystemClock
import org.json.JSONObject

data class SpeedQuota(val freeRemaining: Int, val freeLimit: Int, val resetsAt: Long) {
    companion object {
        // resetsAt is on the elapsedRealtime clock
        fun parse(data: JSONObject?): SpeedQuota? {
            val limit = data?.optInt("freeLimit", -1) ?: -1
            val remaining = data?.optInt("freeRemaining", -1) ?: -1
            // The limit must be 1..100 and remaining 0..limit. For example, resetInSeconds 90
            // gives now plus 90000 ms, and values above a day are capped.
            return if (data != null && limit in 1..100 && remaining in 0..limit)
                SpeedQuota(
                    remaining, limit,
                    SystemClock.elapsedRealtime() + data.optLong("resetInSeconds")
                        .coerceIn(0L..86_400L) * 1000
                )
            else null
        }
    }
}
