package net.veldevel.policy

/**
 * Accumulates traffic while a connection meter is enabled.
 *
 * Each sample holds the bytes-per-second rates over the interval since the previous one.
 */
class TrafficMeter(private val window: Int = 90) {
    private var since = -1L
    private var up = 0L
    private var down = 0L
    private val samples = ArrayDeque<TrafficSample>()
    private var lastUp = 0L
    private var lastDown = 0L
    private var lastAt = 0L

    val active: Boolean get() = since >= 0

    fun reset() {
        since = -1L
        up = 0L
        down = 0L
        samples.clear()
    }

    /**
     * Fold in the link's running totals at [now] and get the snapshot.
     *
     * The first call after the meter starts only sets the baseline; later calls add the
     * deltas since the previous recorded totals.
     */
    fun record(totalUp: Long, totalDown: Long, now: Long, exitIp: String? = null): TrafficSnapshot {
        if (since < 0) {
            since = now
            lastUp = totalUp
            lastDown = totalDown
            lastAt = now
        } else {
            val dt = now - lastAt
            // Intervals shorter than this are not sampled; their delta is kept and
            // joins the next sample.
            if (dt >= 200) {
                val du = if (totalUp >= lastUp) totalUp - lastUp else totalUp // counter reset
                val dd = if (totalDown >= lastDown) totalDown - lastDown else totalDown
                up += du
                down += dd
                samples.addLast(TrafficSample(now, du * 1000 / dt, dd * 1000 / dt))
                while (samples.size > window) samples.removeFirst()
                lastUp = totalUp
                lastDown = totalDown
                lastAt = now
            }
        }
        return TrafficSnapshot(since, now, up, down, samples.toList(), exitIp)
    }
}
