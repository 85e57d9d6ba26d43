package net.veldevel.android.subscription

// A wallet top-up invoice. Times are Unix seconds; crypto amounts are decimal strings.
data class Invoice(
    val id: String,
    val chain: String,
    val sangAmount: Long,
    val amount: String,
    val sangPerUnit: String,
    val address: String,
    val status: String,
    val createdAt: Long,
    val expiresAt: Long,
    val txid: String? = null,
    val receivedAmount: String? = null,
    val creditedSang: Long? = null,
    val seenConfirmations: Int? = null,
    val requiredConfirmations: Int? = null,
    val uri: String? = null,
) {
    /** Awaiting payment. */
    val pending: Boolean get() = status == "pending"

    /** Still open, so worth polling. */
    val open: Boolean get() = pending

    /** Paid and credited. */
    val paid: Boolean get() = status == "confirmed"
}
