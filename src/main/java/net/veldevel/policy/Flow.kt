package net.veldevel.policy

/** Parsed facts about one intercepted flow. */
data class Flow(
    val packageName: String,
    val destination: String,
    val domain: String? = null,
)
