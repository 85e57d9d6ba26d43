/*
 * Measures TCP connect latency to ready server nodes and picks one to use. measure probes every
 * ready node concurrently on the IO dispatcher and returns node id to milliseconds, or null when
 * unreachable. best takes that map plus favourite ids and chooses a node id. level turns
 * milliseconds into a 0–4 strength bucket.
 */
package net.veldevel.android.servers

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import net.veldevel.android.account.ServerNode

object ServerLatency {
    /** Measure every ready node in parallel; value is null when unreachable. */
    suspend fun measure(nodes: List<ServerNode>): Map<String, Int?> = withContext(Dispatchers.IO) {
        coroutineScope {
            // Nodes that are not ready get no key at all, while unreachable ones map to null.
            nodes.filter { it.ready }
                .map { node -> async { node.id to connectTime(node.host, node.port) } }
                .awaitAll()
                .toMap()
        }
    }

    /** Fastest of two connect attempts in milliseconds; null if neither succeeded. */
    private fun connectTime(host: String, port: Int): Int? {
        var best: Int? = null
        repeat(2) {
            val start = System.nanoTime()
            runCatching {
                Socket().use { it.connect(InetSocketAddress(host, port), 2500) }
            }.onSuccess {
                val ms = ((System.nanoTime() - start) / 1_000_000).toInt().coerceAtLeast(1)
                // Keeps the smaller successful time; a failed attempt leaves best unchanged.
                best = best?.coerceAtMost(ms) ?: ms
            }
        }
        return best
    }

    /** Lowest score wins; a favourite gets a small head start on raw speed. */
    fun best(nodes: List<ServerNode>, latencies: Map<String, Int?>, favourites: Set<String>): String? {
        // A favourite's latency is reduced by 40, so a favourite at 120 ms (score 80) beats
        // another node at 100 ms. If no ready node was measured, the first ready node is returned;
        // with none ready the result is null.
        return nodes.filter { it.ready }
            .mapNotNull { node ->
                latencies[node.id]?.let { value -> node.id to (value - if (node.id in favourites) 40 else 0) }
            }
            .minByOrNull { it.second }
            ?.first
            ?: nodes.firstOrNull { it.ready }?.id
    }

    /**
     * Examples: null gives 0, 200 ms gives 3, 700 ms gives 1.
     */
    fun level(milliseconds: Int?): Int = when {
        milliseconds == null -> 0
        milliseconds <= 150 -> 4
        milliseconds <= 300 -> 3
        milliseconds <= 600 -> 2
        else -> 1
    }
}
