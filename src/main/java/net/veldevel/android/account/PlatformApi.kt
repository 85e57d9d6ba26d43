package net.veldevel.android.account

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Tiny HTTPS/1.1 client for the managed-account endpoints, written directly
 * rather than through HttpURLConnection. Requests go out over the physical
 * network, so they are not routed back into the VPN tunnel.
 *
 * TLS is validated by the platform trust store, and the returned certificate
 * is checked for the exact host name, also when the route is an IP address.
 *
 * Self-contained: no third-party HTTP stack.
 */
object PlatformApi {
    const val HOST = "api.vpnservice.example"

    const val NODE = ""

    /** Fixed addresses appended to the resolved ones as further routes. */
    private val EDGES = listOf("", "", "", "")

    /**
     * The API's address on this machine, "host:port" in the system property `veldevel.api`, for
     * runs and tests against the API stand-in (stubs/server). When set it is the only route, and
     * TLS is still checked against [HOST]. Unset: the routes below, as always.
     */
    private fun standIn(): Route? = System.getProperty("veldevel.api")?.takeIf { it.isNotBlank() }?.let {
        Route(it.substringBeforeLast(':'), HOST, it.substringAfterLast(':').toInt())
    }

    @Volatile private var lastGood: Route? = null

    private fun physical(context: Context): Network? =
        context.getSystemService(ConnectivityManager::class.java)!!.let { cm ->
            cm.allNetworks.filter {
                val capabilities = cm.getNetworkCapabilities(it)
                capabilities != null &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }.maxByOrNull {
                if (cm.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) 1 else 0
            }
        }

    private fun routes(network: Network?): List<Route> {
        standIn()?.let { return listOf(it) }
        val resolved = runCatching {
            (network?.getAllByName(HOST) ?: InetAddress.getAllByName(HOST))
                .filter { it.address.size == 4 && !it.isSiteLocalAddress && !it.isLoopbackAddress }
                .map { it.hostAddress.orEmpty() }
        }.getOrDefault(emptyList())
        val edges = (resolved + EDGES).filter { it.isNotEmpty() }.distinct().take(3)
            .map { Route(it, HOST) }
        return (listOfNotNull(lastGood) + Route(NODE, "") + edges).distinct()
    }

    private fun answers(network: Network?, route: Route, timeoutMs: Int): Boolean = runCatching {
        val socket = open(network, route)
        socket.soTimeout = timeoutMs
        exchange(
            socket,
            "POST",
            "/api/v1/app/latest",
            "",
            " ".repeat(24576),
            route.name,
        ).status in 200..499
    }.getOrDefault(false)

    class Preflight(val nodeAnswers: Boolean, val edge: String?)

    /** Probes the node route and up to four edge addresses in parallel,
     *  waiting at most 5.5 seconds overall. */
    fun preflight(context: Context): Preflight {
        val network = physical(context)
        val edges = routes(network).filter { it.name == HOST }.map { it.ip }.distinct().take(4)
        val executor = Executors.newFixedThreadPool(edges.size + 1)
        try {
            val node = executor.submit(java.util.concurrent.Callable { answers(network, Route(NODE, ""), 4500) })
            val edgeProbes = edges.map { ip -> ip to executor.submit(
                java.util.concurrent.Callable { answers(network, Route(ip, HOST), 4500) },
            ) }
            val deadline = System.nanoTime() + 5_500_000_000L
            fun wait(probe: java.util.concurrent.Future<Boolean>): Boolean = runCatching {
                probe.get(maxOf(1L, (deadline - System.nanoTime()) / 1_000_000L), java.util.concurrent.TimeUnit.MILLISECONDS)
            }.getOrDefault(false)
            val chosenEdge = edgeProbes.firstOrNull { (_, probe) -> wait(probe) }?.first
            val nodeOk = wait(node)
            return Preflight(nodeAnswers = nodeOk, edge = chosenEdge)
        } finally {
            executor.shutdownNow()
        }
    }

    class NotSent(cause: Throwable) : Exception(cause)

    private fun open(network: Network?, route: Route): SSLSocket {
        val plain = net.veldevel.android.vpn.SangVpnService.outsideSocket(network)
        return try {
            // TCP handshake to the route, TLS certificate validation afterwards
            // against the route's host name.
            plain.connect(InetSocketAddress(route.ip, route.port), 4000)
            plain.soTimeout = 7000
            val socket = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(plain, route.name, route.port, true) as SSLSocket
            // Without the explicit "HTTPS" mode the host name is not checked at all.
            val params = socket.sslParameters
            params.endpointIdentificationAlgorithm = "HTTPS"
            socket.sslParameters = params
            socket.startHandshake()
            socket
        } catch (e: Exception) {
            runCatching { plain.close() }
            throw e
        }
    }

    fun request(context: Context, method: String, path: String, token: String, body: String): Result {
        require(path.startsWith("/api/v1/") && path.none { it == '\r' || it == '\n' || it == ' ' })
        require(token.none { it == '\r' || it == '\n' })
        // A non-idempotent call must not chase every edge route when a timeout
        // is ambiguous: the request can reach the server even if the response
        // does not. Only an explicit route failure allows trying the next one.
        val failOver = method == "GET" || path == "/api/v1/login"
        val network = physical(context)
        var last: Exception? = null
        for (route in routes(network).take(4)) {
            val socket = try {
                open(network, route)
            } catch (e: Exception) {
                last = e
                continue
            }
            try {
                val result = exchange(socket, method, path, token, body, route.name)
                lastGood = route
                return result
            } catch (e: Exception) {
                last = e
                if (!failOver) throw e
                if (lastGood == route) lastGood = null
            }
        }
        throw NotSent(last ?: IllegalStateException("no route"))
    }

    /** Sends one request through the VPN tunnel. Returns null when no tunnel
     *  socket is available; the certificate is validated for the API host.
     */
    @Throws(NotSent::class)
    fun requestThroughTunnel(method: String, path: String, token: String, body: String): Result? {
        require(path.startsWith("/api/v1/") && path.none { it == '\r' || it == '\n' || it == ' ' })
        require(token.none { it == '\r' || it == '\n' })
        val target = standIn() ?: Route(HOST, HOST)
        val plain = try {
            net.veldevel.android.vpn.SangVpnService.tunnelSocket(target.ip, target.port)
        } catch (error: Exception) {
            throw NotSent(error)
        } ?: return null
        val socket = try {
            ((SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(plain, HOST, target.port, true) as SSLSocket).also { ssl ->
                val params = ssl.sslParameters
                params.endpointIdentificationAlgorithm = "HTTPS"
                ssl.sslParameters = params
                ssl.startHandshake()
            }
        } catch (error: Exception) {
            runCatching { plain.close() }
            throw NotSent(error)
        }
        return exchange(socket, method, path, token, body, HOST)
    }

    private data class Route(val ip: String, val name: String, val port: Int = 443)

    class Result(val status: Int, val body: String)

    private fun exchange(
        socket: SSLSocket,
        method: String,
        path: String,
        token: String,
        body: String,
        hostHeader: String,
    ): Result = socket.use {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val head = buildString {
            append("$method $path HTTP/1.1\r\n")
            append("Host: $hostHeader\r\n")
            append("Accept: application/json\r\n")
            append("User-Agent: VeldeVel-Android\r\n")
            append("Connection: close\r\n")
            if (token.isNotEmpty()) append("Authorization: Bearer $token\r\n")
            if (method != "GET") {
                append("Content-Type: application/json\r\n")
                append("Content-Length: ${bytes.size}\r\n")
            }
            append("\r\n")
        }
        socket.getOutputStream().apply {
            write(head.toByteArray(Charsets.US_ASCII) + if (method == "GET") ByteArray(0) else bytes)
            flush()
        }
        read(socket.getInputStream())
    }

    private fun line(input: InputStream): String {
        val out = StringBuilder()
        while (out.length < 8192) {
            val b = input.read()
            if (b < 0) error("closed")
            if (b == '\n'.code) return out.toString().trimEnd('\r')
            out.append(b.toChar())
        }
        error("header too long")
    }

    private fun read(input: InputStream): Result {
        val status = line(input).split(' ').getOrNull(1)?.toIntOrNull() ?: error("status")
        val headers = HashMap<String, String>()
        while (true) {
            val h = line(input)
            if (h.isEmpty()) break
            val separator = h.indexOf(':')
            if (separator > 0) headers[h.substring(0, separator).trim().lowercase(Locale.ROOT)] = h.substring(separator + 1).trim()
        }
        val out = ByteArrayOutputStream()
        if (headers["transfer-encoding"]?.contains("chunked", true) == true) {
            while (true) {
                val size = line(input).substringBefore(';').trim().toInt(16)
                if (size == 0) break
                copyBody(input, out, size)
                line(input)
            }
        } else if (headers["content-length"] != null) {
            copyBody(input, out, headers.getValue("content-length").toInt())
        } else {
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
                if (out.size() > LIMIT) error("too large")
            }
        }
        return Result(status, out.toString(Charsets.UTF_8.name()))
    }

    private fun copyBody(input: InputStream, out: ByteArrayOutputStream, count: Int) {
        var rest = count
        val buffer = ByteArray(8192)
        while (rest > 0) {
            val n = input.read(buffer, 0, minOf(buffer.size, rest))
            if (n <= 0) error("closed")
            out.write(buffer, 0, n)
            rest -= n
            if (out.size() > LIMIT) error("too large")
        }
    }

    private const val LIMIT = 256 * 1024
}
