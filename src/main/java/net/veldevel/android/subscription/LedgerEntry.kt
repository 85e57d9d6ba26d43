package net.veldevel.android.subscription

// One credit ledger line: signed sang change, balance after it, reason code and time (Unix seconds).
data class LedgerEntry(
    val delta: Long,
    val balance: Long,
    val reason: String,
    val createdAt: Long,
)
