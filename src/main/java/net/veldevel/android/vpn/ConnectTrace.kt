package net.veldevel.android.vpn

/** The trace of one connect. */
data class ConnectTrace(val steps: List<TraceStep>, val totalMs: Long)
