package net.veldevel.policy

/**
 * Picks, for a direct Hysteria or WireGuard profile, the same node's profile that differs
 * only in whether it uses the HTTPS+UDP path.
 */
object UdpTransportFallback {
    /** Identifies a profile's transport for the set of failed ones. */
    fun key(profile: VlessProfile): String = "${profile.server}:${profile.port}:${profile.way}:${profile.httpsUdpPath != null}"

    fun next(
        profiles: List<VlessProfile>,
        current: VlessProfile,
        failed: Set<String>,
    ): VlessProfile? {
        // Only direct Hysteria and WireGuard profiles have a fallback; any other way, or an
        // indirect route, gives null.
        if (current.indirect != null || current.way !in setOf(WayIn.HYSTERIA, WayIn.WIREGUARD)) return null
        // First match in list order wins: same node, uuid and way, opposite httpsUdpPath presence,
        // not already failed. Null once all are failed.
        return profiles.firstOrNull { candidate ->
            candidate.indirect == null &&
                candidate.server == current.server &&
                candidate.port == current.port &&
                candidate.uuid == current.uuid &&
                candidate.way == current.way &&
                (candidate.httpsUdpPath != null) != (current.httpsUdpPath != null) &&
                key(candidate) !in failed
        }
    }
}
