package net.veldevel.policy

/** سیاست مسیریابی. */
data class Policy(
    val defaultRoute: Route = Route.PROXY,
    /** قوانین مسیریابی برنامه‌ها. */
    val apps: List<AppRule> = emptyList(),
    val ips: List<IpRule> = emptyList(),
    /** مسدودسازی تبلیغات. */
    val adBlocking: Boolean = false,
    /** دامنه‌های مسدود. */
    val blockedDomains: Set<String> = emptySet(),
    /** دامنه‌های مجاز. */
    val allowedDomains: Set<String> = emptySet(),
    /** قوانین مسیریابی دامنه‌ها. */
    val domainRules: List<DomainRule> = emptyList(),
    /** فیلترهای محتوایی. */
    val contentFilters: Set<ContentFilter> = emptySet(),
    /** برنامه‌هایی که از فیلتر محتوایی معاف‌اند. */
    val filterExemptApps: Set<String> = emptySet(),
    val killSwitch: KillSwitchMode = KillSwitchMode.BLOCK_ALL,
    /** LAN مستقیم بماند نه تونل شود. */
    val bypassLan: Boolean = false,
    /** حالت مسیر رسیدن به آدرس نود. */
    val nodeIpMode: NodeIpMode = NodeIpMode.FALLBACK,
)
