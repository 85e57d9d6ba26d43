/*
 * Connects a prepared speed-test session to the native engine's Platform callbacks. Route checks,
 * socket binding, DNS and source-address checks all use the prepared Android Network. JSON events
 * from the engine flow back into the controller. A result event completes the attempt's deferred
 * result. Progress events update shared UI state on the controller scope.
 */
package net.veldevel.android.speedtest

import android.os.ParcelFileDescriptor
import io.nekohasekai.mobiletest.Platform
import java.net.InetAddress
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class MeasurePlatform(private val prepared: SpeedTestController.Prepared, private val controller: SpeedTestController, private val attempt: SpeedTestController.Attempt, private val run: SpeedTestController.TestRun) : Platform {
    override fun allowed(): Boolean = "direct" in prepared.routes && prepared.directAllowed()
    override fun tunnelAllowed(): Boolean = "tunnel" in prepared.routes && prepared.tunnelAllowed()
    override fun bindSocket(fd: Int): Boolean = runCatching {
        // A non-null route or a disallowed direct path returns false and leaves the socket
        // unbound. Any exception also gives false through getOrDefault.
        if (prepared.route != null || !allowed()) return false
        val network = prepared.network ?: return false
        // fromFd works on a duplicate descriptor, so use closes only the copy and the engine keeps
        // its own fd.
        ParcelFileDescriptor.fromFd(fd).use { network.bindSocket(it.fileDescriptor) }
        true
    }.getOrDefault(false)
    override fun sourceAllowed(address: String): Boolean {
        // A zone suffix such as "%wlan0" is dropped before parsing. An unparsable address becomes
        // null, which matches no link address, so the result is false.
        val parsed = runCatching { InetAddress.getByName(address.substringBefore('%')) }.getOrNull()
        return controller.networks.getLinkProperties(prepared.network)?.linkAddresses.orEmpty().any { item -> item.address == parsed }
    }
    override fun resolve(host: String): String = runCatching { if (prepared.route != null || !allowed()) "" else prepared.network?.getAllByName(host)?.mapNotNull { item -> item.hostAddress }?.joinToString(" ") ?: "" }.getOrDefault("")
    override fun event(json: String) {
        val event = runCatching { JSONObject(json) }.getOrNull() ?: return
        if (event.optString("type") == "result") attempt.result.complete(event)
        if (event.optString("type") != "progress") return
        val progress = event.optJSONObject("progress") ?: return
        // Progress from a replaced attempt or a cancelled run is dropped, so it can't overwrite
        // newer state.
        controller.scope.launch { if (run.attempt !== attempt || run.cancelled) return@launch
            val phase = progress.optString("Phase")
            val route = progress.optString("Route", "direct")
            // "At" is reported in nanoseconds
            progress.optJSONObject("Sample")?.let { item -> val mbps = item.optDouble("Mbps"); val at = (item.optDouble("At") / 1_000_000_000.0).takeIf { it.isFinite() && it >= 0 }; if (mbps.isFinite()) run.data.add(SpeedSample(phase, run.data.elapsed, mbps, route, at)) }
            controller.mutable.value = controller.mutable.value.copy(phase = phase, route = route, samples = run.data.samples)
        }
    }
}
