/*
 * Polls every 300 ms while the attempt's result is pending. If any route listed in prepared.routes
 * stops being allowed, it sets routeChanged and cancels the native test.
 */
package net.veldevel.android.speedtest

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * The early check skips even the first delay when the attempt is already done or the run is
 * cancelled.
 */
private class RouteWatcher(private val attempt: SpeedTestController.Attempt, private val run: SpeedTestController.TestRun, private val prepared: SpeedTestController.Prepared, private val routeChanged: Ref.BooleanRef) { suspend fun watch() { if (attempt.result.isCompleted || run.cancelled) return; delay(300)
    while (!attempt.result.isCompleted) { val changed = ("direct" in prepared.routes && !prepared.directAllowed()) || ("tunnel" in prepared.routes && !prepared.tunnelAllowed())
        if (changed) { routeChanged.element = true; attempt.native?.cancel(); return }
        if (attempt.result.isCompleted || run.cancelled) return; delay(300)
    }
} }
