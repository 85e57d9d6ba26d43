/*
 * The API stand-in's app-update parts (see ApiStandIn.kt): the package files behind the release's
 * download URLs (https://updates.example/android/{file}; the stand-in's certificate covers that name),
 * and [UpdateHost], which carries the app's downloads to this stand-in. The app reaches the download
 * host through the system property `veldevel.updates` = "host:port" (AppUpdater): an HTTP CONNECT
 * tunnel, so the app's own TLS and host-name check still run against updates.example.
 */
package net.veldevel.standin

import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

internal fun ApiStandIn.updateRoutes() {
    // A package file. The stand-in has no build of the app: the file is this small document, and
    // tests give the package manager the archive's identity (ShadowPackageManager.setPackageArchiveInfo).
    route("GET", "/android/{file}") { call -> JSONObject().put("file", call.param("file")) }
}

/** One header line of a raw HTTP request, without its line end (read byte by byte, nothing buffered). */
internal fun httpLine(input: InputStream) = buildString {
    while (true) {
        when (val next = input.read()) {
            -1, '\n'.code -> break
            '\r'.code -> Unit
            else -> append(next.toChar())
        }
    }
}

/**
 * Accepts clients of [server] on a daemon thread named [name] until [server] closes, each served by
 * [serve] on a daemon thread of its own and closed after.
 */
internal fun serveClients(server: ServerSocket, name: String, serve: (Socket) -> Unit) {
    Thread({
        while (!server.isClosed) {
            val client = try { server.accept() } catch (_: SocketException) { break }
            Thread { client.use(serve) }.apply { isDaemon = true }.start()
        }
    }, name).apply { isDaemon = true }.start()
}

/**
 * The download host on 127.0.0.1: accepts `CONNECT updates.example:443` (or www.) and joins it to
 * [standIn]; refuses other hosts. It sets `veldevel.updates` to itself; [close] clears it.
 */
class UpdateHost(private val standIn: ApiStandIn) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    /** The "host:port" of each tunnel asked for. */
    val tunnels = CopyOnWriteArrayList<String>()

    val address: String get() = "127.0.0.1:${server.localPort}"

    init {
        serveClients(server, "update host", ::tunnel)
        System.setProperty(PROPERTY, address)
    }

    private fun tunnel(client: Socket) {
        val input = client.getInputStream()
        val request = httpLine(input).split(' ')
        while (httpLine(input).isNotEmpty()) Unit
        val target = request.getOrElse(1) { "" }
        tunnels += target
        val out = client.getOutputStream()
        if (request[0] != "CONNECT" || target !in HOSTS) {
            out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        Socket(InetAddress.getLoopbackAddress(), standIn.port).use { upstream ->
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            out.flush()
            Thread { runCatching { input.copyTo(upstream.getOutputStream()) } }.apply { isDaemon = true }.start()
            runCatching { upstream.getInputStream().copyTo(out) }
        }
    }

    override fun close() {
        server.close()
        if (System.getProperty(PROPERTY) == address) System.clearProperty(PROPERTY)
    }

    companion object {
        const val PROPERTY = "veldevel.updates"
        private val HOSTS = setOf("updates.example:443", "www.updates.example:443")
    }
}
