package net.veldevel.policy

/** Domain name syntax and wildcard matching. */
object DomainName {
    private val label = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")

    fun parse(raw: String): String {
        val domain = raw.trim().trimEnd('.').lowercase()
        require(
            domain.length <= 253 &&
                domain.split('.').let { labels ->
                    labels.size >= 2 &&
                        labels.any { it != "*" } &&
                        labels.all { it == "*" || label.matches(it) }
                },
        )
        return domain
    }

    /** Builds a regex for a validated wildcard pattern, or null when the
     *  pattern has no wildcard. A leading '*' stands for one or more
     *  subdomain labels, an inner '*' for exactly one label; the regex is
     *  anchored at both ends. */
    fun wildcardRegex(pattern: String): String? {
        if ('*' !in pattern) return null
        val parts = parse(pattern).split('.')
        val apex = parts.first() == "*"
        val apexGroup = if (apex) "^([^.]+\\.)+" else "^"
        return apexGroup + parts.drop(if (apex) 1 else 0).joinToString("\\.") { label ->
            if (label == "*") "[^.]+" else label
        } + "$"
    }

    fun matches(pattern: String, domain: String): Boolean {
        val wildcard = wildcardRegex(pattern)
        return if (wildcard != null) {
            Regex(wildcard).matches(domain)
        } else {
            domain == pattern || domain.endsWith(".$pattern")
        }
    }

    fun specificity(pattern: String): Int =
        pattern.count { it != '*' } * 2 + if ('*' in pattern) 0 else 1
}
