package net.veldevel.android.vpn

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Records the connection's steps and publishes the trace when it ends. */
object ConnectTraceRecorder {
    private val mutable = MutableStateFlow<ConnectTrace?>(null)
    val trace: StateFlow<ConnectTrace?> = mutable.asStateFlow()

    private val steps = ArrayList<TraceStep>()
    private var began = 0L

    /** Start a fresh trace; clears the last one. */
    @Synchronized
    fun begin() {
        steps.clear()
        began = SystemClock.elapsedRealtime()
        mutable.value = null
    }

    /** Record a step that started at [startedAt] and ends now. */
    @Synchronized
    fun step(name: String, startedAt: Long, ok: Boolean, detail: String = "") {
        steps += TraceStep(
            name,
            (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0),
            ok,
            detail,
        )
    }

    /** Publish the finished trace. No-op when nothing was recorded. */
    @Synchronized
    fun finish() {
        // After begin with no steps the trace stays null. Steps are not cleared here, so a second
        // finish republishes them with a longer total.
        if (steps.isEmpty()) return
        mutable.value = ConnectTrace(
            steps = steps.toList(),
            totalMs = (SystemClock.elapsedRealtime() - began).coerceAtLeast(0),
        )
    }

    /** Forget the trace. */
    @Synchronized
    fun clear() {
        steps.clear()
        mutable.value = null
    }
}
