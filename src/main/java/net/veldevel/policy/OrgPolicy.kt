/*
 * Turns a JSON text into an organization policy that wraps a routing Policy, and returns null when
 * the text does not set enforced to true. parse builds the JSON object, then reads the filters,
 * domain rules, IP rules, default route and kill switch mode, using parseStrings and parseRoute
 * for lists and routes. Every malformed value or JSON error leaves parse as
 * IllegalArgumentException with the message org_policy_invalid.
 */
package net.veldevel.policy

import org.json.JSONException
import org.json.JSONObject

/**
 * سیاست سازمانی. فقط وقتی enforced=true باشد اعمال می‌شود.
 * فیلتر ads در فهرست filters پذیرفته نمی‌شود.
 */
data class OrgPolicy(
    val org: String,
    val version: Long,
    val policy: Policy,
) {
    companion object {
        /**
         * متن JSON را اعتبارسنجی و به سیاست سازمانی تبدیل می‌کند.
         * اگر enforced=true نباشد null برمی‌گرداند. هر ساختارِ ناقص یا نامعتبر
         * با [IllegalArgumentException] رد می‌شود.
         */
        fun parse(text: String): OrgPolicy? {
            val root = try {
                JSONObject(text)
            } catch (e: Throwable) {
                // Any failure to build the root object, including text that is not a JSON object,
                // is reported as invalid without the original cause attached.
                throw IllegalArgumentException("org_policy_invalid")
            }
            // A missing or false enforced flag returns null before any other key is checked, so an
            // unenforced but malformed policy is never rejected.
            if (!root.optBoolean("enforced", false)) return null
            return try {
                // کلید ناشناخته یا ads کل سیاست را رد می‌کند.
                val userFilters = parseStrings(root, "filters")
                    .map { key ->
                        ContentFilter.entries.firstOrNull { it.key == key && it != ContentFilter.ADS }
                            ?: throw IllegalArgumentException("org_policy_invalid")
                    }
                // A missing domains array gives an empty list, and an element without a string
                // value or route throws JSONException, which is rewrapped below.
                val domainRules = root.optJSONArray("domains")?.let { arr ->
                    (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        DomainRule(DomainName.parse(o.getString("value")), parseRoute(o.getString("route")))
                    }
                } ?: emptyList()
                val ipRules = root.optJSONArray("ips")?.let { arr ->
                    (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        IpRule(Cidr.parse(o.getString("value")), parseRoute(o.getString("route")))
                    }
                } ?: emptyList()
                // A missing default key means proxy, and block is refused here even though
                // parseRoute accepts it for single rules.
                val defaultRoute = when (root.optString("default", "proxy")) {
                    "proxy" -> Route.PROXY
                    "direct" -> Route.DIRECT
                    else -> throw IllegalArgumentException("org_policy_invalid")
                }
                // A missing or empty killSwitch falls back to BLOCK_ALL.
                val killSwitch = when (root.optString("killSwitch", "")) {
                    "block", "" -> KillSwitchMode.BLOCK_ALL
                    "direct" -> KillSwitchMode.DIRECT_ONLY
                    "sensitive" -> KillSwitchMode.SENSITIVE_ONLY
                    else -> throw IllegalArgumentException("org_policy_invalid")
                }
                // A missing org becomes an empty string and a missing version becomes 0, while
                // apps, allowedDomains, filterExemptApps and nodeIpMode keep the Policy defaults.
                OrgPolicy(
                    org = root.optString("org", ""),
                    version = root.optLong("version", 0),
                    policy = Policy(
                    defaultRoute = defaultRoute,
                    ips = ipRules,
                    adBlocking = root.optBoolean("ads", false),
                    blockedDomains = parseStrings(root, "blocked").map { DomainName.parse(it) }.toSet(),
                    domainRules = domainRules,
                    contentFilters = userFilters.toSet(),
                    killSwitch = killSwitch,
                    bypassLan = root.optBoolean("bypassLan", false),
                    ),
                )
            } catch (e: IllegalArgumentException) {
                // Rewraps so callers always see one message, with the underlying exception kept as
                // the cause.
                throw IllegalArgumentException("org_policy_invalid", e)
            } catch (e: JSONException) {
                throw IllegalArgumentException("org_policy_invalid", e)
            }
        }

        /**
         * An absent key or non-array value gives an empty list instead of an error.
         */
        private fun parseStrings(root: JSONObject, key: String): List<String> =
            root.optJSONArray(key)?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()

        /**
         * Matching is exact and case-sensitive, so Proxy or an empty string throws.
         */
        private fun parseRoute(s: String): Route = when (s) {
            "proxy" -> Route.PROXY
            "direct" -> Route.DIRECT
            "block" -> Route.BLOCK
            else -> throw IllegalArgumentException("org_policy_invalid")
        }
    }
}
