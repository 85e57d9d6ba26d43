/*
 * Builds the local SOCKS inbound and the ordered JSON rule list that confine speed-test traffic,
 * and checks in code whether a host may be tested under a Policy. The inbound has four users:
 * three share a password derived from the secret with the "direct" path, and TUNNEL gets one
 * derived with "tunnel". The rules are all scoped to the INBOUND tag and emitted in a fixed order:
 * rejections, then resolve steps, then route actions, then a final unconditional drop. allows
 * applies the same block and sensitive checks as those rejections.
 */
package net.veldevel.policy

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

object SpeedTestRouting {
    const val INBOUND = "speed-test"
    const val DNS = "speed-dns"
    const val BACKUP_DNS = "speed-dns-backup"
    private const val TUNNEL = "speed-tunnel"
    private const val DIRECT = "speed-direct"
    private const val BACKUP = "speed-direct-backup"
    private const val NODE = "speed-node-direct"
    const val HOST = "speed.cloudflare.com"
    const val PORT = 10810

    fun directPassword(secret: String) = password(secret, "direct")
    fun tunnelPassword(secret: String) = password(secret, "tunnel")

    /**
     * Hashes "sang-speed-<path>:<secret>" with SHA-256 and renders 64 lowercase hex characters, so
     * one secret always yields the same password, different for each path.
     */
    private fun password(secret: String, path: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("sang-speed-$path:$secret".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    internal fun inbound(secret: String) = JSONObject()
        .put("type", "socks")
        .put("tag", INBOUND)
        .put("listen", "127.0.0.1")
        .put("listen_port", PORT)
        .put("users", JSONArray(listOf(DIRECT, BACKUP, NODE, TUNNEL).map {
            JSONObject().put("username", it)
                .put("password", if (it == TUNNEL) tunnelPassword(secret) else directPassword(secret))
        }))

    /**
     * Returns false when the default route blocks, or when any own app, IP range containing host,
     * or matching domain rule denies. Sensitive entries deny only when direct is true: a sensitive
     * domain match gives false with direct=true but falls through to blockedDomains with
     * direct=false.
     */
    fun allows(policy: Policy, ownPackages: Set<String>, host: String, direct: Boolean): Boolean {
        if (policy.defaultRoute == Route.BLOCK) return false
        if (policy.apps.any {
                it.packageName in ownPackages && denies(it.route, it.sensitive, direct)
            }) return false
        if (policy.ips.any {
                it.cidr.contains(host) && denies(it.route, it.sensitive, direct)
            }) return false
        if (policy.domainRules.any {
                DomainName.matches(it.domain, host) &&
                    denies(it.route, it.sensitive, direct)
            }) return false
        return policy.blockedDomains.none { DomainName.matches(it, host) }
    }

    /**
     * && binds tighter than ||, so BLOCK denies alone while sensitive denies only together with
     * direct.
     */
    private fun denies(route: Route, sensitive: Boolean, direct: Boolean) =
        route == Route.BLOCK || direct && sensitive

    internal fun rules(
        policy: Policy,
        ownPackages: Set<String>,
        healthy: Boolean,
        hasTunnel: Boolean,
        blockedByFilters: JSONObject?,
    ): List<JSONObject> = buildList {
        // With no users, the rule covers every user of the inbound. Otherwise it is limited to the
        // named auth users.
        fun scoped(vararg users: String) = JSONObject()
            .put("inbound", JSONArray(listOf(INBOUND)))
            .apply { if (users.isNotEmpty()) put("auth_user", JSONArray(users.toList())) }

        fun JSONObject.rejected() = put("action", "reject").put("method", "drop")

        // ANDs the receiver with extra inside one logical rule and appends it as a drop.
        fun JSONObject.rejectWhen(extra: JSONObject) {
            add(JSONObject().put("type", "logical").put("mode", "and")
                .put("rules", JSONArray(listOf(this, extra))).rejected())
        }

        fun domainMatch(domains: Collection<String>): JSONObject {
            // Entries containing '*' become regexes, and any the helper maps to null are dropped.
            // The rest are suffix matches, e.g. ["a.com","*.b.com","a.com"] gives suffix [a.com]
            // plus one regex.
            val (wildcards, suffixes) = domains.distinct().partition { '*' in it }
            return JSONObject().apply {
                if (suffixes.isNotEmpty()) put("domain_suffix", JSONArray(suffixes))
                if (wildcards.isNotEmpty())
                    put("domain_regex", JSONArray(wildcards.mapNotNull(DomainName::wildcardRegex)))
            }
        }

        fun deny() = add(scoped().rejected())
        // An unhealthy state or a blocking policy yields only the single drop rule.
        if (!healthy || policy.defaultRoute == Route.BLOCK || policy.apps.any {
                it.packageName in ownPackages && it.route == Route.BLOCK
            }) {
            deny()
            return@buildList
        }
        // Drops non-TCP traffic for every user.
        scoped().rejectWhen(JSONObject().put("network", "tcp").put("invert", true))
        // DIRECT and BACKUP may only reach HOST on port 443. NODE is not restricted here.
        scoped(DIRECT, BACKUP).rejectWhen(
            JSONObject()
                .put("domain", JSONArray(listOf(HOST)))
                .put("port", 443)
                .put("invert", true)
        )
        // A sensitive own app drops all three direct users, leaving only TUNNEL.
        if (policy.apps.any { it.packageName in ownPackages && it.sensitive }) add(
            scoped(DIRECT, BACKUP, NODE).rejected()
        )
        val domains = policy.blockedDomains + policy.domainRules
            .filter { it.route == Route.BLOCK }
            .map { it.domain }
        if (domains.isNotEmpty()) scoped().rejectWhen(domainMatch(domains))
        val direct = policy.domainRules.filter { it.sensitive }.map { it.domain }
        if (direct.isNotEmpty()) scoped(DIRECT, BACKUP, NODE).rejectWhen(domainMatch(direct))
        if (blockedByFilters != null) scoped().rejectWhen(blockedByFilters)
        // BACKUP resolves through its own server, separate from DIRECT and NODE.
        add(scoped(DIRECT, NODE).put("action", "resolve").put("server", DNS))
        add(scoped(BACKUP).put("action", "resolve").put("server", BACKUP_DNS))
        val blocked = policy.ips.filter { it.route == Route.BLOCK }.map { it.cidr.toString() }
        // The remote resolve is added only with a tunnel and blocked ranges, ahead of the ip_cidr
        // drop.
        if (hasTunnel && blocked.isNotEmpty())
            add(scoped(TUNNEL).put("action", "resolve").put("server", "remote"))
        if (blocked.isNotEmpty()) add(scoped().put("ip_cidr", JSONArray(blocked)).rejected())
        val sensitive = policy.ips.filter { it.sensitive }.map { it.cidr.toString() }
        if (sensitive.isNotEmpty()) add(
            scoped(DIRECT, BACKUP, NODE).put("ip_cidr", JSONArray(sensitive)).rejected()
        )
        // Route actions come after every rejection.
        add(scoped(DIRECT, BACKUP, NODE).put("action", "route").put("outbound", "direct"))
        if (hasTunnel) add(scoped(TUNNEL).put("action", "route").put("outbound", "proxy"))
        // Anything still unmatched is dropped, e.g. TUNNEL when hasTunnel is false.
        deny()
    }
}
