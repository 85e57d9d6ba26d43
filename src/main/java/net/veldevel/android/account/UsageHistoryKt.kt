@file:JvmName("UsageHistoryKt")

package net.veldevel.android.account

import org.json.JSONObject
import kotlin.ranges.coerceAtLeast

/**
 * Parse a usage body: `{ "days": [{day, bytes}, ...] }`. Negative byte counts are
 * clamped to zero and the total is the sum of the daily bytes.
 */
fun parseUsage(j: JSONObject): UsageHistory {
    // Throws JSONException when "days" or any row's field is missing.
    val days = j.getJSONArray("days")
    val rows = buildList {
        for (i in 0 until days.length()) {
            val d = days.getJSONObject(i)
            // Clamping keeps total, peak and average non-negative; bytes of -5 count as 0.
            add(UsageDay(day = d.getLong("day"), bytes = d.getLong("bytes").coerceAtLeast(0)))
        }
    }
    return UsageHistory(days = rows, total = rows.sumOf { it.bytes })
}
