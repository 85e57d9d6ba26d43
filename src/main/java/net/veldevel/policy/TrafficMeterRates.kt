@file:JvmName("TrafficMeterKt")

package net.veldevel.policy

/** The width a displayed rate is averaged over. */
const val AVERAGE_WINDOW_MS = 10_000L

/**
 * Averages per-poll rates over the wall time they cover.
 *
 * Each sample is weighted by the interval back to the previous sample (or [since] for the
 * first), clamped to between 1 ms and 5 s.
 */
fun averageRates(
    samples: List<TrafficSample>,
    since: Long,
    windowMs: Long = AVERAGE_WINDOW_MS,
): List<TrafficSample> {
    val weights = samples.mapIndexed { i, s ->
        val start = if (i == 0) since else samples[i - 1].at
        (s.at - start).coerceIn(1, 5_000)
    }
    var from = 0
    return List(samples.size) { i ->
        val s = samples[i]
        while (samples[from].at <= s.at - windowMs) from++
        var up = 0L
        var down = 0L
        var total = 0L
        for (k in from..i) {
            up += samples[k].up * weights[k]
            down += samples[k].down * weights[k]
            total += weights[k]
        }
        TrafficSample(s.at, up / total, down / total)
    }
}

/**
 * The chart's ceiling over [samples]: the first of 1-2-5-10 times a power of ten that reaches
 * the highest rate, and at least 1000.
 */
fun trafficChartMax(samples: List<TrafficSample>): Long {
    val highest = maxOf(1_000L, samples.maxOfOrNull { maxOf(it.up, it.down) } ?: 0L)
    var scale = 1L
    while (scale * 10 <= highest) scale *= 10
    return listOf(1L, 2L, 5L, 10L).first { it * scale >= highest } * scale
}
