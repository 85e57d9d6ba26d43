/*
 * Runs a series of reachability tests outside the tunnel and joins their results into one
 * multi-line report. physical picks a non-VPN network with internet access, and every probe opens
 * its socket through SangVpnService.outsideSocket on that network. tcp only connects, tls adds a
 * handshake, and https adds a hand-written HTTP/1.1 exchange with a bounded read. Each probe
 * catches its own exceptions and returns a short timed string, so one failure never stops run from
 * reaching the later probes.
 */
package net.veldevel.android.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Diagnoses the physical path outside the tunnel with protected sockets bound
 * to the physical network: raw TCP, TLS handshakes and small HTTPS transfers.
 */
object NetworkProbe {

    /**
     * Probes that pass one of these literal addresses skip DNS, so name resolution cannot affect
     * their result.
     */
    internal const val EDGE_A = "104.21.90.189"
    internal const val EDGE_B = "188.114.96.3"

    /** Which physical network the probes use, e.g. "wifi (validated)". */
    internal fun physical(context: Context): Pair<Network?, String> {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Networks with no capabilities, VPN transports, and networks without the INTERNET
        // capability are dropped, so the tunnel itself is never chosen as the path to test.
        val candidates = connectivity.allNetworks.mapNotNull { network ->
            val caps = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
            val kind = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
            Triple(network, kind, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        }
        // A validated candidate is preferred over list order. For example, an unvalidated wifi
        // followed by a validated cellular network gives the cellular one and "cell (validated)".
        // An empty list gives a null network and "none", and the probes then pass that null on to
        // outsideSocket.
        val best = candidates.firstOrNull { it.third } ?: candidates.firstOrNull()
            ?: return null to "none"
        val valid = if (best.third) " (validated)" else " (not validated)"
        return best.first to "${best.second}$valid"
    }

    // -- Tier 1: raw TCP to an edge, no TLS -----------------------------------

    private fun tcp(network: Network?, host: String, port: Int = 443, timeoutMs: Int = 4000): String {
        val started = System.nanoTime()
        return try {
            SangVpnService.outsideSocket(network).use { it.connect(LoopbackSetting.target(host, port), timeoutMs) }
            "ok ${(System.nanoTime() - started) / 1_000_000} ms"
        } catch (e: Exception) {
            "${e.javaClass.simpleName} after ${(System.nanoTime() - started) / 1_000_000} ms"
        }
    }

    // -- Tier 2: TLS handshake to an edge ------------------------------------
    // An unverified peer still means the handshake itself went through.

    private fun tls(network: Network?, ip: String, sni: String, timeoutMs: Int = 5000): String {
        val started = System.nanoTime()
        return try {
            SangVpnService.outsideSocket(network).use { s ->
                s.connect(LoopbackSetting.target(ip, 443), timeoutMs)
                // The TLS layer reads through this socket, so this timeout also limits how long
                // the handshake waits for data.
                s.soTimeout = timeoutMs
                // The TLS socket wraps the already connected socket with sni as its host name, so
                // the name sent can differ from the ip dialled. autoClose = true makes closing it
                // close the raw socket too.
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                (factory.createSocket(s, sni, 443, true) as SSLSocket).use { it.startHandshake() }
            }
            "ok ${(System.nanoTime() - started) / 1_000_000} ms"
        } catch (e: SSLPeerUnverifiedException) {
            "ok (handshake) ${(System.nanoTime() - started) / 1_000_000} ms"
        } catch (e: Exception) {
            "${e.javaClass.simpleName} after ${(System.nanoTime() - started) / 1_000_000} ms"
        }
    }

    // -- Tier 3: HTTPS request -----------------------------------------------

    /**
     * Failure text: the exception name, its message with IPv4 addresses
     * masked and cut to 90 characters, and the time taken.
     */
    private val ipv4 = Regex("\\d{1,3}(\\.\\d{1,3}){3}")

    /**
     * The address mask is applied before the 90-character cut. For example, a
     * SocketTimeoutException with message "timeout" after 250 ms becomes "SocketTimeoutException
     * (timeout) after 250 ms", and a null message drops the parenthesis.
     */
    private fun failure(error: Exception, started: Long): String {
        val found = error.message?.let { " (${ipv4.replace(it, "<ip>").take(90)})" } ?: ""
        return "${error.javaClass.simpleName}$found after ${(System.nanoTime() - started) / 1_000_000} ms"
    }

    /**
     * When [ip] is null the destination is resolved through [network].
     *
     * Reads only until [limit] bytes have arrived or the budget runs out.
     *
     * With [anyCertificate], any server certificate is accepted.
     *
     * [upload] makes this a POST of that many bytes.
     */
    private fun https(
        network: Network?,
        ip: String?,
        host: String,
        path: String,
        anyCertificate: Boolean = false,
        limit: Int = 64 * 1024,
        budgetMs: Int = 8000,
        upload: Int = 0,
    ): String {
        val started = System.nanoTime()
        val target = try {
            // getByName yields a single address, and its text form is what gets dialled. The
            // lookup runs on the chosen network, or on the default resolver when none was found.
            LoopbackSetting.address(ip ?: host, 443)
                ?: InetSocketAddress(ip ?: (network?.getByName(host) ?: InetAddress.getByName(host)).hostAddress, 443)
        } catch (e: Exception) {
            // A lookup failure returns before any socket exists, so DNS problems are reported
            // under their own exception name.
            return failure(e, started)
        }
        return try {
            SangVpnService.outsideSocket(network).use { s ->
                s.connect(target, 4000)
                s.soTimeout = budgetMs
                val factory = if (anyCertificate) {
                    // This trust manager accepts any chain, so the probe can finish a handshake
                    // and show whether the path works even when the presented certificate would
                    // not pass the default checks.
                    val trustEverything = SSLContext.getInstance("TLS").apply {
                        init(null, arrayOf<TrustManager>(object : X509TrustManager {
                            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) = Unit
                            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) = Unit
                            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                        }), null)
                    }
                    trustEverything.socketFactory
                } else {
                    SSLSocketFactory.getDefault() as SSLSocketFactory
                }
                // host serves as both the TLS name and the Host header, while target is the
                // address actually dialled.
                val tls = factory.createSocket(s, host, 443, true) as SSLSocket
                tls.use { socket ->
                    socket.startHandshake()
                    // Counted from the start of the call, so this time also includes DNS and the
                    // TCP connect.
                    val handshake = (System.nanoTime() - started) / 1_000_000
                    val method = if (upload > 0) "POST" else "GET"
                    val body = if (upload > 0) {
                        "Content-Type: application/octet-stream\r\n" +
                            "Content-Length: $upload\r\n"
                    } else ""
                    // Connection: close makes the server end the response by closing, which lets
                    // the read loop stop at end of stream. The final blank line ends the header
                    // block.
                    socket.outputStream.write(
                        ("$method $path HTTP/1.1\r\nHost: $host\r\n" +
                            "User-Agent: Mozilla/5.0\r\n" +
                            "Connection: close\r\n$body\r\n").toByteArray(),
                    )
                    // Request body: `upload` bytes of 'a', written in 4 KB chunks.
                    if (upload > 0) {
                        val chunk = ByteArray(4096) { 'a'.code.toByte() }
                        var sent = 0
                        while (sent < upload) {
                            // With upload = 2,000,000 this makes 488 full writes (1,998,848 bytes)
                            // and a last write of 1,152 bytes, matching Content-Length exactly.
                            val step = minOf(chunk.size, upload - sent)
                            socket.outputStream.write(chunk, 0, step)
                            sent += step
                        }
                    }
                    socket.outputStream.flush()
                    val buffer = ByteArray(16 * 1024)
                    var total = 0
                    var statusLine = ""
                    // The deadline is checked only between reads, and each read may block up to
                    // budgetMs, so a slow trickle can overrun it by one read timeout.
                    val deadline = System.nanoTime() + budgetMs * 1_000_000L
                    try {
                        while (total < limit && System.nanoTime() < deadline) {
                            val n = socket.inputStream.read(buffer)
                            if (n < 0) break
                            // Only the first read's first 15 bytes are kept, which is exactly the
                            // length of "HTTP/1.1 200 OK".
                            if (total == 0) statusLine =
                                String(buffer, 0, minOf(n, 15), Charsets.US_ASCII)
                            total += n
                        }
                    } catch (_: java.net.SocketTimeoutException) {
                        // A read timeout counts as partial progress: the handshake time and byte
                        // count are kept instead of going to failure.
                        return "handshake ok in $handshake ms, " +
                            "then only $total bytes before timing out" +
                            if (statusLine.isNotEmpty()) " ($statusLine)" else ""
                    }
                    val elapsed = (System.nanoTime() - started) / 1_000_000
                    val status = statusLine.trim().ifEmpty { "no answer" }
                    "$status; $total bytes in $elapsed ms (handshake $handshake ms)"
                }
            }
        } catch (e: Exception) {
            failure(e, started)
        }
    }

    // -- All tiers -----------------------------------------------------------

    suspend fun run(context: Context, nodeHost: String?): String = withContext(Dispatchers.IO) {
        // The physical network is chosen once, and every probe then runs in sequence on it on the
        // IO dispatcher.
        val phys = physical(context)
        val tcp = tcp(phys.first, EDGE_A)
        // The same download is fetched twice: once via the fixed address and once resolved on the
        // physical network, which separates DNS problems from path problems.
        val edge = https(phys.first, EDGE_A, "speed.cloudflare.com",
            "/__down?bytes=200000", limit = 50_000, budgetMs = 6000)
        val origin = https(phys.first, ip = null, "speed.cloudflare.com",
            "/__down?bytes=200000", limit = 50_000, budgetMs = 8000)
            .let { "physical path to the origin: $it" }
        val direct = https(phys.first, ip = null, "www.youtube.com", "/",
            limit = 64 * 1024, budgetMs = 12_000)
            .let { "direct to the target (expect the bot wall): $it" }

        val hosts = "hosts: ${https(phys.first, ip = null, "raw.githubusercontent.com", "/example-owner/example-repo/main/deploy/cloudflare/DEPLOY.md")}"
        val upload = https(phys.first, ip = EDGE_A, "speed.cloudflare.com",
            "/__up", limit = 2_000_000, budgetMs = 10_000, upload = 2_000_000)
            .replace("POST ", "")
        // The node is tried first with any certificate accepted. Then, unless nodeHost equals the
        // built-in hostname, it is tried again with default checks; when skipped, node is null and
        // listOfNotNull drops it. Without a node host neither runs.
        val certificate = if (nodeHost == null) null else https(phys.first, EDGE_A, nodeHost, "/",
            anyCertificate = true, limit = 8 * 1024, budgetMs = 6000)
            .let { "node certificate (bypassed, identity only): $it" }
        val node = if (nodeHost == null || nodeHost == "cdn.edge-relay.example") null else
            https(phys.first, EDGE_A, nodeHost, "/",
                limit = 8 * 1024, budgetMs = 6000)
                .let { "node through an edge: $it" }
        // The report order differs from the order in which the probes ran.
        listOfNotNull(
            "physical network: ${phys.second}",
            "raw TCP edge A (no TLS): $tcp",
            "TLS edge A (no Host, priority path ${
                if (nodeHost == "cdn.edge-relay.example") "steady state" else "long-lived"}): $edge",
            origin, certificate, node, direct, hosts, "upload 2 MB (egress sink): $upload",
        ).joinToString(separator = "\n")
    }

    private data class Target(val label: String, val host: String, val sni: String? = null)
}
