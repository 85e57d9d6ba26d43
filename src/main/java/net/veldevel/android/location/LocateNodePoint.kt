/*
 * Resolves a server node's map point by finding a country from IP data, then asking the atlas with
 * the node's names.
 */
package net.veldevel.android.location

import android.content.Context
import androidx.compose.runtime.State
import net.veldevel.android.account.ServerNode
import net.veldevel.policy.TrafficSnapshot

/**
 * Map point for a server node, looked up by its names and the country of its host or, failing that,
 * of the current exit address.
 */
fun locateNodePoint(
    atlas: LocationAtlas,
    node: ServerNode,
    context: Context,
    traffic: State<TrafficSnapshot?>,
): MockCoordinates? {
    // Any failure while reading or looking up leaves the country null instead of throwing.
    val country = runCatching {
        val index = IpCountryIndex.read(context)
        index.find(node.host) ?: index.find(traffic.value?.exitIp)
    }.getOrNull()
    return atlas.locateNode(listOf(node.name, node.regionName), country)
}
