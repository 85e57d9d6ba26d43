package net.veldevel.android.account

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import net.veldevel.android.vpn.LoopbackSetting
import net.veldevel.android.vpn.SangVpnService
import net.veldevel.policy.OfficeGate
import net.veldevel.policy.OfficePresence
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.net.URLEncoder

/**
 * The phone half of an office attestation.
 *
 * The control plane issues a nonce; this client asks a gate on a local
 * network to answer it, then hands that answer back to the control plane.
 */
object OfficePresenceClient {

    /**
     * Prove presence right now.
     *
     * Returns the expiry the control plane granted, or null when the challenge
     * could not be parsed. [saved] supplies the gates to ask when the challenge
     * lists none.
     *
     * [waitForNode] then polls the presence status for up to 20 seconds until
     * the server reports that it is served.
     */
    fun prove(
        context: Context,
        token: String,
        serverId: String,
        saved: OfficePresence?,
        waitForNode: Boolean,
    ): Long? {
        val client = ApiClient(context)

        val issued = call {
            client.request(
                "POST", "/api/v1/presence/challenge", token,
                JSONObject().put("serverId", serverId).toString(),
            )
        }
        // The whole challenge response is parsed for its gates; null here is the only null return.
        val presence = OfficePresence.parse(issued.toString()) ?: return null
        val nonce = issued.optString("nonce")

        // Gates the control plane just issued win; the saved ones are the fallback.
        val fresh = presence.gates
        // An empty gate list in the challenge means the saved gates are used; with neither, no
        // gate is asked.
        val known = if (fresh.isNotEmpty()) fresh else saved?.gates.orEmpty()
        val proof = askAnyGate(context, known, nonce)
            ?: throw PresenceFailure("presence_gate_unreachable")

        val granted = call {
            client.request(
                "POST", "/api/v1/presence/prove", token,
                JSONObject()
                    .put("nonce", nonce)
                    .put("key", proof.key)
                    .put("seen", proof.seen)
                    .put("signature", proof.signature)
                    .toString(),
            )
        }

        // A status error counts as not served. The loop gives up quietly after 20 seconds, and the
        // granted expiry is returned either way.
        if (waitForNode) {
            val deadline = SystemClock.elapsedRealtime() + WAIT_FOR_NODE_MS
            while (SystemClock.elapsedRealtime() < deadline) {
                val served = runCatching {
                    client.request(
                        "GET",
                        "/api/v1/presence/status?server_id=${URLEncoder.encode(serverId, "UTF-8")}",
                        token,
                    ).optBoolean("served")
                }.getOrDefault(false)
                if (served) break
                // Polls about once per second, so at most about 20 status requests are made.
                Thread.sleep(1_000)
            }
        }
        // optLong gives 0 when the grant carries no expiresAt.
        return granted.optLong("expiresAt")
    }

    private class GateAnswer(val key: String, val seen: String, val signature: String)

    /**
     * Only AccountFailure is converted; other exceptions pass through unchanged. An empty code
     * becomes presence_not_proven.
     */
    private fun call(request: () -> JSONObject): JSONObject = try {
        request()
    } catch (failure: AccountFailure) {
        // Turns an account failure into a presence code the screen can render.
        throw PresenceFailure(
            if (failure.unreachable) "network_error" else failure.code.ifEmpty { "presence_not_proven" },
        )
    }

    /**
     * Physical Wi-Fi and Ethernet networks a gate could be on. The VPN is
     * excluded: a gate reached through the tunnel would prove nothing about
     * where the device is. Falls back to the default route (null).
     */
    private fun localNetworks(context: Context): List<Network?> {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
            ?: return listOf(null)
        // Networks whose capabilities cannot be read are skipped. A list with only null means the
        // socket stays on the default route.
        return connectivity.allNetworks.filter { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@filter false
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        }.ifEmpty { listOf(null) }
    }

    /**
     * Every gate is tried on one network before the next network. The first gate with a signature
     * wins. Any exception counts as no answer.
     */
    private fun askAnyGate(context: Context, gates: List<OfficeGate>, nonce: String): GateAnswer? {
        val body = JSONObject().put("nonce", nonce).toString().toByteArray(Charsets.UTF_8)
        for (network in localNetworks(context)) {
            for (gate in gates) {
                val answer = runCatching { askGate(network, gate, body) }.getOrNull()
                if (answer != null) return answer
            }
        }
        return null
    }

    private fun askGate(network: Network?, gate: OfficeGate, body: ByteArray): GateAnswer? {
        // A socket exempt from the tunnel, bound to the chosen network when there is one.
        val socket: Socket = SangVpnService.outsideSocket(network)
        // The socket is closed on every path, including an early return of null.
        socket.use { s ->
            if (network != null) runCatching { network.bindSocket(s) }
            // Applies to each read, while the connect call below has its own 3-second limit; a
            // silent gate costs up to 6 seconds.
            s.soTimeout = GATE_TIMEOUT_MS
            // veldevel.loopback (runs on this machine) maps the gate to a stand-in; unset, it is dialled as named.
            s.connect(LoopbackSetting.target(gate.address, gate.port), GATE_TIMEOUT_MS)

            // IPv6 literals need brackets in the Host header, e.g. [fe80::1]:8443.
            val host = if (gate.address.contains(':')) "[${gate.address}]" else gate.address
            val request = buildString {
                append("POST /v1/presence HTTP/1.1\r\n")
                append("Host: $host:${gate.port}\r\n")
                append("Content-Type: application/json\r\n")
                append("Content-Length: ${body.size}\r\n")
                // Connection: close makes the gate end the stream, which is what stops the read
                // loop below.
                append("Connection: close\r\n\r\n")
            }
            s.getOutputStream().run {
                write(request.toByteArray(Charsets.UTF_8))
                write(body)
                flush()
            }

            val response = ByteArrayOutputStream()
            val buffer = ByteArray(2048)
            val input = s.getInputStream()
            // Stops at 16 KiB or at end of stream. The last read can overshoot by up to 2047
            // bytes, so at most 18431 bytes are kept.
            while (response.size() < 16_384) {
                val read = input.read(buffer)
                if (read < 0) break
                response.write(buffer, 0, read)
            }
            val raw = response.toString(Charsets.UTF_8.name())
            // Only a 200 status counts; anything else means this gate gave no answer.
            if (!raw.startsWith("HTTP/1.1 200") && !raw.startsWith("HTTP/1.0 200")) return null
            // Everything after the first blank line is read as JSON; invalid JSON throws and is
            // treated as no answer.
            val payload = JSONObject(raw.substringAfter("\r\n\r\n").trim())
            // Only the signature is required; key and seen may be empty strings.
            val signature = payload.optString("signature").takeIf { it.isNotEmpty() } ?: return null
            return GateAnswer(payload.optString("key"), payload.optString("seen"), signature)
        }
    }

    private const val GATE_TIMEOUT_MS = 3_000
    private const val WAIT_FOR_NODE_MS = 20_000L
}
