/*
 * Stand-in for the health probe's exits (1.1.1.1, cp.cloudflare.com and speed.cloudflare.com on port 443), for tests
 * on this machine only. HTTPS on 127.0.0.1 with its own certificate for those names (health.p12, made once with
 * keytool):
 *
 *     keytool -genkeypair -alias health -keyalg EC -groupname secp256r1 -validity 36500 -dname CN=cp.cloudflare.com \
 *         -ext SAN=ip:1.1.1.1,dns:cp.cloudflare.com,dns:speed.cloudflare.com \
 *         -keystore health.p12 -storetype PKCS12 -storepass standin -keypass standin
 *
 * It answers GET /cdn-cgi/trace (200 with "ip=" [EXIT_IP]), /generate_204 (204) and /__down?bytes=N (200, N bytes).
 * [start] points `veldevel.loopback` at it (the engine stand-in's direct outbound reads it) and makes the JVM's
 * default trust store (`javax.net.ssl.trustStore`, what a TLS context initialised with no trust managers uses) hold
 * its certificate only; [stop] clears both. While [up] is false every connection is dropped unanswered.
 */
package net.veldevel.standin

import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLServerSocket

class HealthStandIn private constructor(private val server: SSLServerSocket, private val trust: File) {
    @Volatile var up = true

    /** Requests answered, by path (without the query). */
    val hits = ConcurrentHashMap<String, AtomicInteger>()

    val port: Int get() = server.localPort

    private fun serve() {
        while (!server.isClosed) {
            val client = runCatching { server.accept() }.getOrNull() ?: continue
            Thread { client.use(::answer) }.apply { isDaemon = true }.start()
        }
    }

    private fun answer(client: Socket) {
        if (!up) return
        runCatching {
            client.soTimeout = 10_000
            val input = client.getInputStream()
            val target = httpLine(input).split(' ').getOrElse(1) { "" }
            while (httpLine(input).isNotEmpty()) Unit
            val path = target.substringBefore('?')
            hits.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            val (status, body) = when (path) {
                "/cdn-cgi/trace" -> "200 OK" to "fl=1\nip=$EXIT_IP\nloc=ZZ\n".toByteArray()
                "/generate_204" -> "204 No Content" to ByteArray(0)
                "/__down" -> "200 OK" to ByteArray(target.substringAfter("bytes=", "0").toInt())
                else -> "404 Not Found" to ByteArray(0)
            }
            val out = client.getOutputStream()
            out.write("HTTP/1.1 $status\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
            out.write(body)
            out.flush()
        }
    }

    fun stop() {
        server.close()
        System.clearProperty(LOOPBACK)
        listOf(TRUST, "${TRUST}Password", "${TRUST}Type").forEach(System::clearProperty)
        trust.delete()
    }

    companion object {
        const val EXIT_IP = "192.0.2.44"
        private const val LOOPBACK = "veldevel.loopback"
        private const val TRUST = "javax.net.ssl.trustStore"

        fun start(): HealthStandIn {
            val keys = standInStore("health.p12")
            val server = keyContext(keys).serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress()) as SSLServerSocket
            val trust = File.createTempFile("health-trust", ".p12")
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("health", keys.getCertificate("health"))
                trust.outputStream().use { store(it, STORE_PASSWORD) }
            }
            val standIn = HealthStandIn(server, trust)
            Thread(standIn::serve, "health-stand-in").apply { isDaemon = true }.start()
            val at = "127.0.0.1:${standIn.port}"
            System.setProperty(LOOPBACK, "1.1.1.1:443=$at,cp.cloudflare.com:443=$at,speed.cloudflare.com:443=$at")
            System.setProperty(TRUST, trust.absolutePath)
            System.setProperty("${TRUST}Password", "standin")
            System.setProperty("${TRUST}Type", "PKCS12")
            return standIn
        }
    }
}
