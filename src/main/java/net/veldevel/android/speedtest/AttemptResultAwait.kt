/*
 * Suspends until the attempt's result deferred completes, then returns that JSON object.
 */
package net.veldevel.android.speedtest

import org.json.JSONObject

internal class AttemptResultAwait(private val attempt: SpeedTestController.Attempt) { suspend operator fun invoke(): JSONObject = attempt.result.await() }
