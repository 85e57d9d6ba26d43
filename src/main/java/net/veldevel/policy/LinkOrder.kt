package net.veldevel.policy

/**
 * Which way in does the node try, and in what order, once its installer names more than one.
 */
object LinkOrder {
    /** How far Reality's latency must be below Hysteria's before Reality is preferred. */
    const val GAIN = 0.75

    /** How long, in milliseconds, a failed way counts as recently failed. */
    const val RETRY_MS = 1_800_000L

    /** Twelve hours, in milliseconds. */
    const val VERDICT_MS = 43_200_000L

    /** Static ladder: the lowest rank is tried first. */
    private val RANK = mapOf(
        WayIn.HYSTERIA to 0,
        WayIn.REALITY to 1,
        WayIn.SHADOWSOCKS to 2,
        WayIn.WEBSOCKET to 3,
        WayIn.WIREGUARD to 4,
        WayIn.CDN to 5,
        WayIn.SOAR to 96,
        WayIn.COTTEN to 97,
        WayIn.MASTER to 98,
        WayIn.DNS to 100,
    )

    /** Reality when its latency is below Hysteria's scaled by [GAIN], otherwise null. */
    fun prefer(millis: Map<WayIn, Long>): WayIn? {
        val reality = millis[WayIn.REALITY] ?: return null
        val hysteria = millis[WayIn.HYSTERIA]
        // With Hysteria at 200 ms the threshold is 150 ms: Reality at 149 ms is preferred, but at
        // 150 ms it is not. Without a Hysteria sample there is no preference.
        return if (hysteria != null && reality < hysteria * GAIN) WayIn.REALITY else null
    }

    /** Whether the way failed less than [RETRY_MS] before [now]. */
    private fun recentlyFailed(way: WayIn, failedAt: Map<WayIn, Long>, now: Long): Boolean {
        val at = failedAt[way] ?: return false
        // A failure exactly RETRY_MS ago no longer counts as recent.
        return now - at < RETRY_MS
    }

    /**
     * Sorts the profiles by rank: the preferred way leads, indirect profiles go last and
     * recently failed ways drop back. WireGuard and DNS are never taken as the lead.
     */
    fun order(
        profiles: List<VlessProfile>, failedAt: Map<WayIn, Long>, now: Long,
        preferred: WayIn? = null,
    ): List<VlessProfile> {
        // A WireGuard or DNS preference is ignored, so only the static ranks apply.
        val lead = preferred?.takeUnless { it == WayIn.WIREGUARD || it == WayIn.DNS }
        // Being indirect adds 1000, so indirect profiles sort after all direct ones. A recent
        // failure adds 10, moving Reality from 1 to 11, behind CDN but ahead of SOAR. Every way
        // must be in RANK, or getValue throws.
        fun rank(p: VlessProfile): Int =
            (if (p.indirect != null) 1000 else 0) +
                (if (p.way == lead) -1 else RANK.getValue(p.way)) +
                (if (recentlyFailed(p.way, failedAt, now)) 10 else 0)
        // sortedBy is stable, so profiles of equal rank keep their input order.
        return profiles.sortedBy { rank(it) }
    }

    /** Index of the first profile on another way that has not failed recently, or null. */
    fun fallback(ordered: List<VlessProfile>, current: Int, failedAt: Map<WayIn, Long>, now: Long): Int? {
        val cur = ordered.getOrNull(current) ?: return null
        // The scan starts at index 0, so the result may come before current. It is null when every
        // other way failed recently.
        return ordered.indices.firstOrNull {
            ordered[it].way != cur.way && !recentlyFailed(ordered[it].way, failedAt, now)
        }
    }
}
