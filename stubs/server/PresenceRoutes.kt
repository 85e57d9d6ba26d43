/*
 * The API stand-in's office-presence endpoints (see ApiStandIn.kt): challenge, prove and status, and
 * the presence rule a server's connection link carries. A server requires presence once test code
 * calls [StandInPresence.require]; its gate answers at [GATE_ADDRESS]:[GATE_PORT], a LAN address the
 * app reaches on this machine through `veldevel.loopback` (mapped to a [GateStandIn]). A gate
 * proves a nonce by signing it with the key the stand-in shares with it ([StandInPresence.sign]).
 */
package net.veldevel.standin

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

private const val V1 = "/api/v1"

/** The gate address the stand-in's presence rules name (private; the app dials it through veldevel.loopback). */
const val GATE_ADDRESS = "192.168.77.7"
const val GATE_PORT = 8443

/** The presence rules and proofs of one stand-in. */
class StandInPresence {
    /** Server id to the rule its connection link and challenges carry. */
    val rules = HashMap<String, JSONObject>()

    /** The lease a proof grants, in seconds (the app takes the granted expiry as it comes). */
    var grantSeconds = 600L

    /** Nonce to "accountId/serverId", while a challenge is open. */
    private val nonces = HashMap<String, String>()

    /** "accountId/serverId" of the proven, served devices. */
    private val served = HashSet<String>()

    /** Makes [serverId] require presence at the stand-in's gate. */
    fun require(serverId: String, leaseSeconds: Int = 600, renewSeconds: Int = 200) = synchronized(this) {
        rules[serverId] = JSONObject()
            .put("required", true)
            .put("gates", JSONArray().put(JSONObject().put("address", GATE_ADDRESS).put("port", GATE_PORT)))
            .put("leaseSeconds", leaseSeconds)
            .put("renewSeconds", renewSeconds)
    }

    internal fun challenge(accountId: String, serverId: String, nonce: String): JSONObject = synchronized(this) {
        val rule = rules[serverId] ?: return JSONObject().put("required", false)
        nonces[nonce] = "$accountId/$serverId"
        JSONObject(rule.toString()).put("nonce", nonce)
    }

    internal fun prove(accountId: String, nonce: String, signature: String): JSONObject = synchronized(this) {
        val owner = nonces.remove(nonce)
        if (owner == null || !owner.startsWith("$accountId/")) throw Refusal(403, "presence_challenge_expired")
        if (signature != sign(nonce)) throw Refusal(403, "presence_not_proven")
        served += owner
        JSONObject().put("expiresAt", nowSeconds() + grantSeconds)
    }

    internal fun served(accountId: String, serverId: String) = synchronized(this) { "$accountId/$serverId" in served }

    companion object {
        private const val GATE_KEY = "stand-in gate"

        /** The gate's answer to [nonce]. */
        fun sign(nonce: String): String = MessageDigest.getInstance("SHA-256")
            .digest("$GATE_KEY:$nonce".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}

/** The presence rule the connection link of [serverId] carries, or null. */
internal fun ApiStandIn.presenceRule(serverId: String): JSONObject? = synchronized(presence) { presence.rules[serverId] }

internal fun ApiStandIn.presenceRoutes() {
    route("POST", "$V1/presence/challenge", auth = true) { call ->
        val serverId = call.json.optString("serverId")
        val account = account(call)
        visibleNode(account, serverId)
        presence.challenge(account.id, serverId, data.token())
    }

    route("POST", "$V1/presence/prove", auth = true) { call ->
        presence.prove(account(call).id, call.json.optString("nonce"), call.json.optString("signature"))
    }

    route("GET", "$V1/presence/status", auth = true) { call ->
        JSONObject().put("served", presence.served(account(call).id, call.query["server_id"].orEmpty()))
    }
}

/**
 * The office gate on 127.0.0.1: answers `POST /v1/presence` with the nonce signed. While [up] is
 * false it drops every connection unanswered.
 */
class GateStandIn : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @Volatile var up = true

    /** Nonces answered. */
    val answered = AtomicInteger()

    /** "127.0.0.1:port", the loopback target for [GATE_ADDRESS]:[GATE_PORT]. */
    val address: String get() = "127.0.0.1:${server.localPort}"

    init {
        serveClients(server, "gate stand-in", ::answer)
    }

    private fun answer(client: Socket) {
        if (!up) return
        runCatching {
            client.soTimeout = 5_000
            val input = client.getInputStream()
            var length = 0
            while (true) {
                val header = httpLine(input).ifEmpty { null } ?: break
                if (header.startsWith("Content-Length:", ignoreCase = true)) length = header.substringAfter(':').trim().toInt()
            }
            val nonce = JSONObject(String(input.readNBytes(length), Charsets.UTF_8)).getString("nonce")
            val body = JSONObject().put("key", "gate-1").put("seen", nowSeconds().toString())
                .put("signature", StandInPresence.sign(nonce)).toString().toByteArray()
            client.getOutputStream().apply {
                write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
                write(body)
                flush()
            }
            answered.incrementAndGet()
        }
    }

    override fun close() = server.close()
}
