package net.veldevel.policy

/**
 * Which servers are starred.
 *
 * A change has to land on what the server is holding — the server's answer to the
 * last push — rather than replacing it with our own set.
 */
object StarredServers {
    /**
     * The star set after the server's [answer], given [sent] (what we pushed last time)
     * and [now] (what we push next): the server's set survives except where our changes
     * contradict it.
     */
    fun merge(answer: Set<String>, sent: Set<String>, now: Set<String>): Set<String> =
        (answer - (sent - now)) + (now - sent)
}
