package net.veldevel.android.account

/**
 * One server. [org] is the enterprise organization name, or empty for a shared
 * server — a non-empty org marks the node as an enterprise node. [orgLogo] is the
 * organization's logo, empty when none is set.
 *
 * [regionId]/[regionName]/[regionFlag] identify the server's region; all three are
 * empty for a region-less server.
 */
data class ServerNode(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val ready: Boolean,
    val org: String = "",
    /**
     * Explicit enterprise flag. The node is also enterprise when [org] is
     * non-empty ([isEnterprise]).
     */
    val enterprise: Boolean = false,
    val orgLogo: String = "",
    val regionId: String = "",
    val regionName: String = "",
    val regionFlag: String = "",
) {
    /**
     * Either signal is enough: a node with a non-empty org counts as enterprise even when
     * enterprise is false.
     */
    val isEnterprise: Boolean get() = enterprise || org.isNotEmpty()
}
