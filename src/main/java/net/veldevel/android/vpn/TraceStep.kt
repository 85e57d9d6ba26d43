package net.veldevel.android.vpn

/** One named step: how long it took, whether it succeeded, and an optional detail. */
data class TraceStep(
    val name: String,
    val ms: Long,
    val ok: Boolean,
    val detail: String = "",
)
