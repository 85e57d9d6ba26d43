/*
 * Stand-in for the speed-test endpoints the app's providers name (the built-in
 * https://speed.cloudflare.com and the API's node providers https://<server id>.speed.example), for
 * runs and tests on this machine only. It serves, over HTTPS on 127.0.0.1:
 *
 *     GET  /__down?bytes=N   N bytes of zeros (N = 0 answers at once: the latency probe)
 *     POST /__up             reads the body and answers {"received": N}
 *
 * Its certificate (speed.p12, made once with keytool) names those hosts:
 *
 *     keytool -genkeypair -alias speed -keyalg RSA -keysize 2048 -validity 36500 \
 *         -dname CN=speed.cloudflare.com -ext SAN=dns:speed.cloudflare.com,dns:*.speed.example \
 *         -keystore speed.p12 -storetype PKCS12 -storepass standin -keypass standin
 *
 * [SpeedStandIn.start] maps the hosts to itself in `veldevel.loopback` (which the engine stand-in's
 * dialer reads) and makes the JVM's default SSLContext trust this certificate and the API
 * stand-in's (start it after [ApiStandIn.start]); [SpeedStandIn.stop] takes its mappings out again.
 */
package net.veldevel.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext

class SpeedStandIn private constructor(
    private val server: HttpsServer,
    private val executor: ExecutorService,
    private val mappings: List<String>,
) {
    /** While true, downloads send their headers and then nothing (tests stop a run mid-phase). */
    @Volatile
    var stall = false

    /** Download requests (of at least one byte) served so far. */
    @Volatile
    var downloads = 0

    val port: Int get() = server.address.port

    fun stop() {
        stall = false
        server.stop(0)
        executor.shutdownNow()
        val left = System.getProperty(LOOPBACK).orEmpty().split(',').filter { it.isNotBlank() && it !in mappings }
        if (left.isEmpty()) System.clearProperty(LOOPBACK) else System.setProperty(LOOPBACK, left.joinToString(","))
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        when {
            exchange.requestMethod == "GET" && path == "/__down" -> {
                val bytes = exchange.requestURI.rawQuery.orEmpty().split('&')
                    .firstOrNull { it.startsWith("bytes=") }?.substringAfter('=')?.toLongOrNull()
                if (bytes == null || bytes < 0) return exchange.sendResponseHeaders(400, -1)
                if (bytes > 0) downloads++
                exchange.responseHeaders.set("Content-Type", "application/octet-stream")
                exchange.sendResponseHeaders(200, if (bytes == 0L) -1 else bytes)
                exchange.responseBody.use { out ->
                    out.flush()
                    while (stall && bytes > 0) Thread.sleep(20)
                    val chunk = ByteArray(64 * 1024)
                    var left = bytes
                    while (left > 0) {
                        val n = minOf(left, chunk.size.toLong()).toInt()
                        out.write(chunk, 0, n)
                        left -= n
                    }
                }
            }
            exchange.requestMethod == "POST" && path == "/__up" -> {
                val received = exchange.requestBody.use { input ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                    }
                    total
                }
                val body = "{\"received\":$received}".toByteArray()
                exchange.responseHeaders.set("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    companion object {
        const val LOOPBACK = "veldevel.loopback"

        /** The host of the speed endpoint of the API stand-in's server [nodeId]. */
        fun host(nodeId: String) = "$nodeId.speed.example"

        /**
         * Starts the stand-in on 127.0.0.1 (any free port) for speed.cloudflare.com and the speed
         * hosts of [nodeIds] (port 443 each).
         */
        fun start(nodeIds: List<String> = emptyList()): SpeedStandIn {
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val keys = standInStore("speed.p12")
            server.httpsConfigurator = HttpsConfigurator(keyContext(keys))
            val executor = Executors.newCachedThreadPool { task -> Thread(task, "speed-stand-in").apply { isDaemon = true } }
            server.executor = executor
            val target = "127.0.0.1:${server.address.port}"
            val mappings = (listOf("speed.cloudflare.com") + nodeIds.map(::host)).map { "$it:443=$target" }
            val standIn = SpeedStandIn(server, executor, mappings)
            server.createContext("/") { exchange ->
                try {
                    standIn.handle(exchange)
                } catch (_: Exception) {
                    // The client went away (a cancelled run).
                } finally {
                    exchange.close()
                }
            }
            server.start()
            val current = System.getProperty(LOOPBACK).orEmpty().split(',').filter { it.isNotBlank() }
            System.setProperty(LOOPBACK, (current + mappings).joinToString(","))
            // Trusts this stand-in and the API stand-in, nothing else.
            SSLContext.setDefault(trustContext("speed" to keys, "standin" to standInStore("standin.p12")))
            return standIn
        }
    }
}
