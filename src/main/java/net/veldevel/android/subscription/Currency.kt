package net.veldevel.android.subscription

// Display units; a currency counts as priced when it has a sang rate.
data class Currency(
    val code: String,
    val kind: String,
    val name: String,
    val sangPerUnit: String?,  // null = unpriced
    val currencyPerSang: String? = null,
) {
    /**
     * Only sangPerUnit decides this; currencyPerSang alone leaves it unpriced.
     */
    val priced: Boolean get() = sangPerUnit != null
}
