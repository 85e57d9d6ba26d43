/*
 * Ranks speed providers against the user's connected relay and exit nodes and the regions those
 * nodes map to.
 */
@file:JvmName("SpeedProviderKt")

package net.veldevel.android.speedtest

const val CLOUDFLARE_ORIGIN = "https://speed.cloudflare.com"

// Orders by connection role, then by region match, then paid before free.
fun rankSpeedProviders(
    nodes: List<SpeedProvider>,
    exit: String?,
    relay: String?,
    regions: Map<String, String>,
): List<SpeedProvider> {
    val connectedNodes = listOfNotNull(exit, relay).toSet()
    val connectedRegions = connectedNodes.mapNotNull { regions[it]?.takeIf(String::isNotBlank) }
        .toSet()
    // Ascending keys: unlinked providers come first, then the relay's, then the exit's, and relay
    // wins if both ids match.
    val byUser = compareBy<SpeedProvider> {
        when (it.nodeId) {
            null -> 0
            relay -> 1
            exit -> 2
            else -> 0
        }
    }
    // Key 1, sorting later, applies only when some connected region exists and the region is blank
    // or matches.
    val byRegion = byUser.thenBy { provider ->
        val region = provider.region.ifEmpty { provider.nodeId?.let(regions::get).orEmpty() }
        if (connectedRegions.isNotEmpty() && (region.isEmpty() || region in connectedRegions)) 1
        else 0
    }
    // free true maps to false, so free entries precede paid ones among ties.
    return nodes.sortedWith(byRegion.thenBy { !it.free })
}
