package net.veldevel.policy

/**
 * Point-in-time tunnel throughput: cumulative up/down bytes passed ([up]/[down])
 * plus a series of [samples].
 */
data class TrafficSnapshot(
    /** Time the relay came up (ms). */
    val since: Long,
    /** Time of this read (ms). */
    val at: Long,
    val up: Long,
    val down: Long,
    /** Samples, oldest first. */
    val samples: List<TrafficSample>,
    /** Exit IP; null until known. */
    val exitIp: String? = null,
) {
    /** [samples] averaged into rates. */
    val smoothed: List<TrafficSample>
        get() = averageRates(samples, since)

    /** Last smoothed sample, or a zero sample at [at] when there is none. */
    val latest: TrafficSample
        get() = smoothed.lastOrNull() ?: TrafficSample(at, 0, 0)
}
