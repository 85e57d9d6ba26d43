/*
 * Holds one throughput reading, tagged with its phase and route and timed from the run's start,
 * and turns it into JSON for the report's samples.
 */
package net.veldevel.android.speedtest

import org.json.JSONObject

data class SpeedSample(
    val phase: String,
    val seconds: Double,
    val mbps: Double,
    val route: String = "direct",
    val phaseSeconds: Double? = null
) {
    fun toJson(): JSONObject = JSONObject()
        .put("phase", phase)
        .put("seconds", seconds)
        .put("mbps", mbps)
        .put("route", route)
        .put("phaseSeconds", phaseSeconds)
}
