package net.veldevel.policy

/**
 * Which profiles the connect loop may choose, given the mode and relay as
 * input.
 */
object IndirectFallback {
    /** Direct profiles unless [IndirectMode.ALWAYS]; exit profiles unless
        [IndirectMode.OFF], limited to those under [relay] when it is set. */
    fun routes(
        profiles: List<VlessProfile>,
        mode: IndirectMode,
        relay: String,
    ): List<VlessProfile> =
        profiles.filter { profile ->
            if (profile.indirect == null) {
                mode != IndirectMode.ALWAYS
            } else {
                mode != IndirectMode.OFF && (relay.isEmpty() || profile.indirect.relayId == relay)
            }
        }

    /** Exits through [relay] — all profiles when empty. */
    fun through(
        profiles: List<VlessProfile>,
        relay: String,
    ): List<VlessProfile> =
        if (relay.isEmpty()) {
            profiles
        } else {
            profiles.filter { it.indirect?.relayId == relay }
        }

    /** Failure-cache key for an exit profile: its relay id and way. */
    fun key(profile: VlessProfile): String = "${profile.indirect?.relayId}:${profile.way}"

    /** The index of the next profile worth attempting, in list order:
        untried directs first, then exits whose per-relay key has not failed.
        A null result means nothing is left. */
    fun next(
        profiles: List<VlessProfile>,
        failedWays: Set<WayIn>,
        failedRelays: Set<String>,
    ): Int? =
        profiles.indices
            .firstOrNull { profiles[it].indirect == null && profiles[it].way !in failedWays }
            ?: profiles.indices.firstOrNull {
                profiles[it].indirect != null && key(profiles[it]) !in failedRelays
            }
}
