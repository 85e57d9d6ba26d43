/*
 * Immutable state for the speed test screen: providers, quota, run status with phase, route and
 * retry count, samples, final result and past runs.
 */
package net.veldevel.android.speedtest

import org.json.JSONObject

data class SpeedTestView(
    val providers: List<SpeedProvider> = emptyList(),
    val quota: SpeedQuota? = null,
    val running: Boolean = false,
    val phase: String = "ready",
    val route: String = "direct",
    val retry: Int = 0,
    val samples: List<SpeedSample> = emptyList(),
    val result: JSONObject? = null,
    val history: List<JSONObject> = emptyList(),
)
