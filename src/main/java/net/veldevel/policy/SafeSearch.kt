package net.veldevel.policy

import org.json.JSONArray
import org.json.JSONObject

/**
 * Safe search through DNS: the supported search engines resolve through a resolver that
 * answers with their safe-search addresses. EngineConfig adds [addDnsRules] after the DNS
 * rejects and [server] to the DNS servers.
 */
object SafeSearch {
    /** Tag of the DNS server that [addDnsRules] routes to. */
    const val TAG = "safe-search"

    /** The supported search engines. */
    private val DOMAINS = listOf("google.com", "bing.com", "duckduckgo.com", "youtube.com")

    /** Appends the rule that sends the search engines' queries to [server]. */
    fun addDnsRules(rules: JSONArray) {
        rules.put(JSONObject()
            .put("domain_suffix", JSONArray(DOMAINS))
            .put("action", "route")
            .put("server", TAG))
    }

    /** DNS over HTTPS to a family resolver that enforces safe search. */
    fun server(): JSONObject = JSONObject()
        .put("type", "https")
        .put("tag", TAG)
        .put("server", "94.140.14.15")
        .put("server_port", 443)
        .put("path", "/dns-query")
        .put("tls", JSONObject()
            .put("enabled", true)
            .put("server_name", "family.adguard-dns.com"))
}
