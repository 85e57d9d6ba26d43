/*
 * Finishes a run. It waits up to 5 s for a pending attempt's result and merges it into the run
 * data, then reports tunnel bytes to the finish endpoint and stores the returned quota.
 */
package net.veldevel.android.speedtest

import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

internal class SpeedTestFinisher(private val pending: SpeedTestController.Attempt?, private val run: SpeedTestController.TestRun, private val controller: SpeedTestController) {
    suspend fun finish() {
        // On timeout, withTimeoutOrNull yields null, so nothing is merged.
        pending?.let { active -> withTimeoutOrNull(5_000) { AttemptResultAwait(active)() }?.let(run.data::merge) }
        // Without a quota id or an account, the server report is skipped.
        val quota = run.quotaId ?: return
        val account = run.account ?: return
        val body = JSONObject().put("grant_id", quota).put("tunnel_bytes", run.data.tunnelBytes)
        val response = controller.request(account, "POST", "/api/v1/speed-test/finish", body)
        controller.setQuota(account, response)
    }
}
