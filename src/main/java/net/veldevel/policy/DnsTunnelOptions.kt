package net.veldevel.policy

/**
 * Secrets bound for a DNS-tunnel plugin-options string. The public key and
 * `resolvers` are operator credentials, so [toString] redacts them.
 */
@Suppress("DataClassCouldBeClass")
class DnsTunnelOptions(val publicKey: String, val resolvers: List<String>) {
    override fun toString() = "DnsTunnelOptions(redacted)"

    /** "domain=<domain>;pubkey=<key>;resolvers=<r1,r2,...>" (PLAIN value). */
    fun pluginOpts(domain: String): String =
        "domain=$domain;pubkey=$publicKey;resolvers=${resolvers.joinToString(",")}"

    companion object {
        /** Upper bound on the number of resolvers. */
        const val MAX_RESOLVERS = 16

        val KEY = Regex("")
    }
}
