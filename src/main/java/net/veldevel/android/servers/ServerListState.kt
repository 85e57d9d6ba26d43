/*
 * Immutable snapshot of measured latencies, favourite ids and the auto and measuring flags.
 */
package net.veldevel.android.servers

data class ServerListState(
    val latencies: Map<String, Int?> = emptyMap(),
    val favourites: Set<String> = emptySet(),
    val auto: Boolean = false,
    val measuring: Boolean = false,
)
