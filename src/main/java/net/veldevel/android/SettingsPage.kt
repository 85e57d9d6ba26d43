/*
 * Pairs each settings page with its title string resource, maps the split-tunneling sub-pages to
 * SPLIT, and turns a stored name back into a page.
 */
package net.veldevel.android

/**
 * Pages reachable from the settings tab; sub-pages name the page they belong to through [parent].
 */
enum class SettingsPage(val title: Int) {
    SPLIT(R.string.split_tunneling),
    APPS(R.string.routing_title),
    IP(R.string.ip_title),
    DOMAINS(R.string.domain_rules),
    PROTECTION(R.string.protection_title),
    METHOD(R.string.connection_method),
    NODE_IP(R.string.node_address),
    INDIRECT(R.string.indirect_routing),
    CONTENT_BLOCKER(R.string.content_blocking),
    MOCK_LOCATION(R.string.mock_location_title),
    LANGUAGE(R.string.language),
    FONT(R.string.font_title),
    ABOUT(R.string.about_title),
    ;

    /** The parent root this page belongs to, or null when it is itself a top-level root. */
    val parent: SettingsPage?
        get() = when (this) {
            APPS, IP, DOMAINS -> SPLIT
            else -> null
        }

    companion object {
        /**
         * Checks the name "ADBLOCK" before the entry lookup and maps it to CONTENT_BLOCKER,
         * because no entry has that name; any other unknown name, or null, returns null.
         */
        fun restore(name: String?): SettingsPage? {
            if (name == "ADBLOCK") return CONTENT_BLOCKER
            // Matching uses the exact, case-sensitive enum name, so "SPLIT" gives SPLIT while
            // "split" gives null.
            return entries.firstOrNull { it.name == name }
        }
    }
}
