package net.veldevel.android.speedtest

/**
 * One sample in a speed-over-time series: elapsed [seconds] and the
 * throughput [mbps] at that point.
 */
data class ChartSample(val seconds: Double, val mbps: Double)
