package net.veldevel.policy

/** The domain strategy for a [NodeIpMode]. */
fun NodeIpMode.strategy(): String = when (this) {
    NodeIpMode.IPV4 -> "ipv4_only"
    NodeIpMode.IPV6 -> "ipv6_only"
    NodeIpMode.FALLBACK -> "prefer_ipv4"
}

/** Whether [filter] is on. Ads is its own switch; the rest live in [Policy.contentFilters]. */
fun Policy.filterEnabled(filter: ContentFilter) = when (filter) {
    ContentFilter.ADS -> adBlocking
    else -> filter in contentFilters
}

/** The enabled content filters, leaving out safe search. */
fun Policy.enabledFilters() =
    ContentFilter.entries.filter { filterEnabled(it) && it != ContentFilter.SAFE_SEARCH }
