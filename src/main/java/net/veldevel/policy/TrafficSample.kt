package net.veldevel.policy

/**
 * One throughput sample of the tunnel: bytes passed up/down for the interval ending at [at]
 * ([up]/[down] aren't cumulative, while [TrafficSnapshot.up]/[TrafficSnapshot.down] are).
 */
data class TrafficSample(
    /** End of the interval this sample describes (ms). */
    val at: Long,
    val up: Long,
    val down: Long,
)
