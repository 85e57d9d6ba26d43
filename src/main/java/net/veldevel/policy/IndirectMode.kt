package net.veldevel.policy

/** Which profiles the connect loop may choose: direct, through a relay, or both. */
enum class IndirectMode(
    val value: String,
) {
    OFF("off"),
    ALWAYS("always"),
    NEEDED("needed"),
    ;

    companion object {
        /** The mode stored as [value]; when none matches, falls back on the
            legacy boolean: off unless [legacy], then always when a [relay]
            is saved, otherwise needed. */
        fun saved(
            value: String?,
            legacy: Boolean = false,
            relay: String = "",
        ): IndirectMode =
            entries.firstOrNull { it.value == value }
                ?: if (!legacy) OFF else if (relay.isNotEmpty()) ALWAYS else NEEDED
    }
}
