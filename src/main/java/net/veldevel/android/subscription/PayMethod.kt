package net.veldevel.android.subscription

// A crypto payment method for wallet top-ups; amounts are in sang, rates are decimal strings.
data class PayMethod(
    val chain: String,
    val name: String,
    val sangPerUnit: String,
    val minSang: Long? = null,
    val maxSang: Long? = null,
    val currencyPerSang: String? = null,
)
