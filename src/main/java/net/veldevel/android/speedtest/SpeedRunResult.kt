/*
 * Combines repeated speed-test attempts over the direct and tunnel routes into one report. Each
 * attempt's JSON goes through merge, which adds up byte counts, keeps one endpoint per route,
 * fills in phase values and settles that attempt's buffered samples. canRetry then decides whether
 * another attempt is worth its byte budget, and finish builds the final JSON. Samples passed to
 * add belong to the attempt being run, so they must arrive before that attempt is merged.
 */
package net.veldevel.android.speedtest

import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

private val phases = listOf("latency", "download", "upload")
private val routes = listOf("direct", "tunnel")

class SpeedRunResult(private val mode: SpeedMode, private val id: String) {
    private val started = Instant.now()
    private val began = SystemClock.elapsedRealtime()
    private val data = linkedMapOf<String, JSONObject>()
    private val completed = linkedMapOf<String, MutableSet<String>>()
    private val settledSamples = mutableListOf<SpeedSample>()
    private val attemptSamples = mutableListOf<SpeedSample>()
    // Bytes charged against the mode's budget, counting the larger of each route's payload and
    // reserved figures.
    private var reserved = 0L
    private var payload = 0L
    var tunnelBytes = 0L
        private set
    private var endpointChanged = false
    val elapsed get() = (SystemClock.elapsedRealtime() - began) / 1000.0
    // Budget in decimal megabytes, never below zero; with 10 MB and 4_200_000 reserved, 5_800_000
    // remain.
    val remaining get() = (mode.megabytes * 1_000_000L - reserved).coerceAtLeast(0)
    val samples get() = settledSamples + attemptSamples

    fun add(sample: SpeedSample) {
        // Each attempt keeps at most 512 samples, and any beyond that are dropped.
        if (attemptSamples.size < 512) attemptSamples.add(sample)
    }

    // Maps each route to its finished phases, such as {"direct":{"latency":true}}.
    fun skip(): JSONObject = JSONObject().apply {
        completed.forEach { (route, items) -> put(route, JSONObject().also { seen -> items.forEach { phase -> seen.put(phase, true) } }) }
    }

    // False for an empty set; otherwise every expected route needs all three phases.
    fun allDone(expected: Set<String>): Boolean = expected.isNotEmpty() && expected.all { route ->
        completed[route]?.containsAll(phases) == true
    }

    fun merge(attempt: JSONObject) {
        routes.forEach { route ->
            val result = attempt.optJSONObject(route) ?: return@forEach
            val bytes = result.optLong("payload").coerceAtLeast(0)
            // With payload 3_000_000 and reserved 5_000_000, the budget is charged 5_000_000.
            reserved += maxOf(bytes, result.optLong("reserved")).coerceAtLeast(0)
            payload += bytes
            if (route == "tunnel") tunnelBytes += bytes
            val target = data.getOrPut(route) { JSONObject() }
            val endpoint = result.optJSONObject("endpoint")?.takeIf { it.optString("ID").isNotEmpty() }
            val previous = target.optJSONObject("endpoint")
            // When the ID or provider differs from the recorded endpoint, the route's data stays
            // untouched and later retries and the same-endpoint comparison are blocked. The bytes
            // above are still counted.
            if (previous != null && endpoint != null && (previous.optString("ID") != endpoint.optString("ID") || previous.optString("Provider") != endpoint.optString("Provider"))) {
                endpointChanged = true
                return@forEach
            }
            endpoint?.let { target.put("endpoint", it) }
            val finished = completed.getOrPut(route) { mutableSetOf() }
            val names = result.optJSONArray("completed")
            phases.forEach { phase ->
                if (phase in finished) return@forEach
                val keys = when (phase) {
                    "latency" -> listOf("idle", "jitter", "connection", "latencySamples")
                    "download" -> listOf("download", "downloadLoad")
                    else -> listOf("upload", "uploadLoad")
                }
                // A phase counts as finished only when the attempt's completed array names it.
                val ok = names?.let { array -> (0 until array.length()).any { array.optString(it) == phase } } ?: false
                // An unfinished phase only fills in values that no earlier attempt recorded
                if (!ok && target.has(keys.first())) return@forEach
                keys.forEach { key ->
                    val value = result.opt(key)
                    if (value != null && value != JSONObject.NULL) target.put(key, value)
                }
                // This attempt's samples for the phase replace the settled ones, so the report
                // shows the latest attempt that produced any.
                val surfaced = attemptSamples.filter { it.route == route && it.phase == phase }
                if (surfaced.isNotEmpty()) {
                    settledSamples.removeAll { it.route == route && it.phase == phase }
                    settledSamples.addAll(surfaced)
                }
                // Finished phases are skipped in later merges, so their values stay fixed.
                if (ok) finished.add(phase)
            }
            target.put("payload", target.optLong("payload") + bytes)
            // The reason is cleared once every phase has finished.
            target.put("reason", if (finished.containsAll(phases)) "" else result.optString("reason"))
        }
        // Samples left unmatched are discarded rather than carried into the next attempt.
        attemptSamples.clear()
    }

    fun canRetry(attempt: JSONObject): Boolean {
        // Retrying stops after an endpoint change or once less than 128_000 bytes of budget
        // remain.
        if (endpointChanged || remaining < 128_000) return false
        val reasons = listOf(attempt.optString("status"), attempt.optString("reason")) +
            routes.map { attempt.optJSONObject(it)?.optString("reason") }
        // Only these transient reasons allow a retry, whether they appear in the status, the
        // top-level reason or a route's reason.
        return reasons.any { it in setOf("network", "timeout", "unreachable", "directDialFailed", "directRouteFailed") }
    }

    fun finish(expected: Set<String>, status: String, server: String?, protocol: String?): JSONObject {
        val direct = data["direct"]
        val tunnel = data["tunnel"]
        val hasData = data.values.any { it.has("download") || it.has("upload") || it.has("idle") }
        val directEndpoint = direct?.optJSONObject("endpoint")
        val tunnelEndpoint = tunnel?.optJSONObject("endpoint")
        val same = !endpointChanged && directEndpoint != null && tunnelEndpoint != null &&
            directEndpoint.optString("ID").isNotEmpty() &&
            directEndpoint.optString("ID") == tunnelEndpoint.optString("ID") &&
            directEndpoint.optString("Provider") == tunnelEndpoint.optString("Provider")
        // Latency is read from idle and the other phases from their Mbps field, giving NaN when
        // the value is missing.
        fun value(phase: String, item: JSONObject?) = if (phase == "latency") item?.optDouble("idle") ?: Double.NaN else item?.optJSONObject(phase)?.optDouble("Mbps") ?: Double.NaN
        val delta = JSONObject()
        if (same) listOf("download", "upload", "latency").forEach { phase ->
            val a = value(phase, direct)
            val b = value(phase, tunnel)
            // With direct at 50 and tunnel at 40, the delta is -20. The phase is left out when the
            // direct value is not positive.
            val percent = ((b - a) / a) * 100
            if (a > 0 && percent.isFinite()) delta.put(phase, percent)
        }
        val result = JSONObject()
        (direct ?: tunnel)?.let { source -> source.keys().forEach { key -> result.put(key, source.get(key)) } }
        result.put("id", id)
        result.put("mode", mode.key)
        result.put("started", started.toString())
        // Duration is given in nanoseconds.
        result.put("duration", (elapsed * 1_000_000_000).toLong())
        // Cancellation takes precedence, then full completion, then any measured data, and only
        // after these the given status.
        result.put("status", when {
            status == "cancelled" -> "cancelled"
            allDone(expected) -> "completed"
            hasData -> "partial"
            else -> status
        })
        result.put("samples", JSONArray(samples.sortedBy { it.seconds }.map { it.toJson() }))
        result.put("direct", direct)
        result.put("tunnel", tunnel)
        result.put("server", server)
        result.put("protocol", protocol)
        result.put("payload", payload)
        result.put("sameEndpoint", same)
        result.put("delta", delta)
        if (!hasData) result.put("reason", status)
        return result
    }
}
