package net.veldevel.policy

object PolicyEvaluator {
    /**
     * Decide the route for one flow. [tunnelHealthy] is whether the proxy tunnel can
     * carry traffic right now; the kill-switch only matters when it can't.
     *
     * [filterDomains] is the enabled content filters' block domains, passed separately
     * from [Policy.blockedDomains] because they have an exemption the manual list
     * doesn't: [Policy.allowedDomains] cancels them, and [Policy.filterExemptApps] opens
     * every one of them for an app. The manual list is decisive either way.
     */
    fun decide(
        policy: Policy,
        flow: Flow,
        tunnelHealthy: Boolean,
        filterDomains: Set<String> = emptySet(),
    ): Route {
        val ipRules = policy.ips.filter { it.cidr.contains(flow.destination) }
        val appRules = policy.apps.filter { it.packageName == flow.packageName }
        val domain = flow.domain?.trimEnd('.')?.lowercase()
        // A rule matches the domain itself and every subdomain of it.
        val domainRules = policy.domainRules.filter {
            domain == it.domain || domain?.endsWith("." + it.domain) == true
        }

        if (appRules.any { it.route == Route.BLOCK }) return Route.BLOCK
        if (ipRules.any { it.route == Route.BLOCK }) return Route.BLOCK
        if (domainRules.any { it.route == Route.BLOCK }) return Route.BLOCK
        if (decideMatches(domain, policy.blockedDomains)) return Route.BLOCK
        if (policy.enabledFilters().isNotEmpty() && decideMatches(domain, filterDomains) &&
            flow.packageName !in policy.filterExemptApps && !decideMatches(domain, policy.allowedDomains)
        ) return Route.BLOCK

        if (!tunnelHealthy) {
            val sensitive = appRules.any { it.sensitive } ||
                ipRules.any { it.sensitive } ||
                domainRules.any { it.sensitive }
            if (policy.killSwitch == KillSwitchMode.BLOCK_ALL || sensitive) return Route.BLOCK
        }

        // The most specific domain rule wins, then the most specific IP rule, then the
        // first app rule, then the policy's default.
        val route = domainRules.maxByOrNull { it.domain.length }?.route
            ?: ipRules.maxByOrNull { it.cidr.prefix }?.route
            ?: appRules.firstOrNull()?.route
            ?: policy.defaultRoute
        return if (!tunnelHealthy && route == Route.PROXY)
            if (policy.killSwitch == KillSwitchMode.SENSITIVE_ONLY) Route.DIRECT else Route.BLOCK
        else route
    }

    /** Whether [domain] or any of its parent domains is in [domains]. */
    private fun decideMatches(domain: String?, domains: Set<String>) = domain != null && domains.any { listed ->
        val d = listed.trimEnd('.').lowercase()
        domain == d || domain.endsWith(".$d")
    }
}
