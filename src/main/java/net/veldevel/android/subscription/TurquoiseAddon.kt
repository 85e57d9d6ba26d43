/*
 * Holds the add-on's limits and usage; it counts as usable only when subscribed with bytes
 * remaining.
 */
package net.veldevel.android.subscription

data class TurquoiseAddon(
    val enabled: Boolean,
    val sangPerGb: Long,
    val gbMin: Int,
    val gbMax: Int,
    val quotaBytes: Long,
    val usedBytes: Long,
    val remainingBytes: Long,
    val subscribed: Boolean,
) {
    val usable: Boolean get() = subscribed && remainingBytes > 0
}
