/*
 * Round-trips a Policy through one JSON string stored under a single preferences key, so write and
 * read must agree on key names and value formats. Enums are stored by name and parsed back with
 * valueOf, CIDRs go through toString and Cidr.parse, and sets become JSON arrays. read fills in
 * keys that are absent with empty arrays, false, or a fixed enum default. The exceptions are
 * "default" and each rule's "package", "cidr", "domain" and "route", which must be present.
 * Nothing is cached, so every read parses the stored string again.
 */
package net.veldevel.android

import android.content.Context
import android.content.SharedPreferences
import net.veldevel.policy.AppRule
import net.veldevel.policy.Cidr
import net.veldevel.policy.ContentFilter
import net.veldevel.policy.DomainRule
import net.veldevel.policy.IpRule
import net.veldevel.policy.KillSwitchMode
import net.veldevel.policy.NodeIpMode
import net.veldevel.policy.Policy
import net.veldevel.policy.Route
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the [Policy] as JSON in SharedPreferences.
 *
 * nodeIpMode holds a [NodeIpMode] name.
 */
class PolicyStore(context: Context) {
    /**
     * POLICY_KEY is the only key this class reads or writes in the private "routing" preferences
     * file.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("routing", Context.MODE_PRIVATE)

    /**
     * Replaces the whole stored policy in one step, with no per-field update, so callers must pass
     * the complete Policy.
     */
    fun write(policy: Policy) {
        val encoded = JSONObject()
            .put("default", policy.defaultRoute.name)
            .put("ads", policy.adBlocking)
            .put("apps", JSONArray(policy.apps.map {
                JSONObject()
                    .put("package", it.packageName)
                    .put("route", it.route.name)
                    .put("sensitive", it.sensitive)
            }))
            .put("ips", JSONArray(policy.ips.map {
                JSONObject()
                    .put("cidr", it.cidr.toString())
                    .put("route", it.route.name)
                    .put("sensitive", it.sensitive)
            }))
            .put("domains", JSONArray(policy.blockedDomains.toList()))
            .put("allowedDomains", JSONArray(policy.allowedDomains.toList()))
            .put("contentFilters", JSONArray(policy.contentFilters.map { it.name }))
            .put("filterExempt", JSONArray(policy.filterExemptApps.toList()))
            .put("killSwitch", policy.killSwitch.name)
            .put("bypassLan", policy.bypassLan)
            .put("nodeIpMode", policy.nodeIpMode.name)
            .put("domainRules", JSONArray(policy.domainRules.map {
                JSONObject().put("domain", it.domain)
                    .put("route", it.route.name).put("sensitive", it.sensitive)
            }))
        // commit writes synchronously and returns false if the values did not reach storage. check
        // then throws IllegalStateException, so a failed save reaches the caller instead of being
        // ignored.
        check(preferences.edit().putString(POLICY_KEY, encoded.toString()).commit())
    }

    fun read(): Policy {
        // If nothing has been saved yet, the result is a Policy built entirely from its own
        // constructor defaults.
        val raw = preferences.getString(POLICY_KEY, null) ?: return Policy()
        val obj = JSONObject(raw)
        val apps = if (obj.has("apps")) obj.getJSONArray("apps") else JSONArray()
        val ips = if (obj.has("ips")) obj.getJSONArray("ips") else JSONArray()
        val domains = if (obj.has("domains")) obj.getJSONArray("domains") else JSONArray()
        // optJSONArray gives null when the key is missing or is not an array, and the elvis
        // operator turns that into an empty array.
        val allowedJson = obj.optJSONArray("allowedDomains") ?: JSONArray()
        val filtersJson = obj.optJSONArray("contentFilters")
        val contentFilters: Set<ContentFilter> = if (filtersJson == null) {
            // Without a contentFilters entry, the ads flag turns on the trackers list.
            if (obj.optBoolean("ads", false)) setOf(ContentFilter.TRACKERS) else emptySet()
        } else {
            (0 until filtersJson.length()).mapNotNull {
                // Unknown filter names are dropped rather than failing the whole load. For
                // example, ["TRACKERS","X"] yields {TRACKERS} when X is not a ContentFilter
                // constant.
                runCatching { ContentFilter.valueOf(filtersJson.getString(it)) }.getOrNull()
            }.toSet()
        }
        val domainRulesJson = obj.optJSONArray("domainRules") ?: JSONArray()
        val filterExemptJson = obj.optJSONArray("filterExempt") ?: JSONArray()
        // Route values use valueOf without runCatching, so an unrecognised route name throws
        // IllegalArgumentException from read. killSwitch and nodeIpMode below instead fall back to
        // OFF and FALLBACK.
        return Policy(
            defaultRoute = Route.valueOf(obj.getString("default")),
            apps = (0 until apps.length()).map {
                val o = apps.getJSONObject(it)
                AppRule(o.getString("package"), Route.valueOf(o.getString("route")), o.optBoolean("sensitive", false))
            },
            ips = (0 until ips.length()).map {
                val o = ips.getJSONObject(it)
                IpRule(Cidr.parse(o.getString("cidr")), Route.valueOf(o.getString("route")), o.optBoolean("sensitive", false))
            },
            adBlocking = obj.optBoolean("ads", false),
            blockedDomains = (0 until domains.length()).map { domains.getString(it) }.toSet(),
            allowedDomains = (0 until allowedJson.length()).map { allowedJson.getString(it) }.toSet(),
            domainRules = (0 until domainRulesJson.length()).map {
                val o = domainRulesJson.getJSONObject(it)
                DomainRule(o.getString("domain"), Route.valueOf(o.getString("route")), o.optBoolean("sensitive", false))
            },
            contentFilters = contentFilters,
            filterExemptApps = (0 until filterExemptJson.length()).map { filterExemptJson.getString(it) }.toSet(),
            killSwitch = runCatching { KillSwitchMode.valueOf(obj.optString("killSwitch")) }
                .getOrDefault(KillSwitchMode.OFF),
            bypassLan = obj.optBoolean("bypassLan", false),
            nodeIpMode = runCatching { NodeIpMode.valueOf(obj.optString("nodeIpMode")) }
                .getOrDefault(NodeIpMode.FALLBACK),
        )
    }

    private companion object {
        const val POLICY_KEY = "policy"
    }
}
