/*
 * Checks a local SOCKS5 proxy end to end by acting as a client and reporting the first stage that
 * fails. probe drives one deadline-bounded connection through the greeting, password auth, CONNECT
 * to a fixed host on port 443, a verified TLS handshake and one HTTP GET whose status line must
 * match. It can then check a download over a second tunnel opened by socks. check only turns
 * probe's result into a Boolean. A local stage variable records progress, so the catch block can
 * name where it failed.
 */
package net.veldevel.android.vpn

import java.io.FilterInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import net.veldevel.policy.EngineConfig
import net.veldevel.policy.HttpTransferProof

// Probes the local SOCKS proxy end to end: greeting, password auth, upstream
// connect, TLS handshake and an HTTP request through the tunnel.
object ProxyHealth {

    /**
     * Matches a whole line of the form ip=<address>, allowing hex digits, dots and colons so that
     * both IPv4 and IPv6 forms pass. The value is captured in group 1.
     */
    private val traceIp = Regex("^ip=([0-9a-fA-F.:]+)$")

    /**
     * Never asks for the transfer proof, so it passes only the basic tunnel and HTTP checks.
     */
    fun check(
        password: String,
        timeoutMs: Long = 8_000,
        onExitIp: (String) -> Unit = {},
        named: Boolean = false,
        domainProbe: Boolean = false,
    ): Boolean = probe(password, timeoutMs, onExitIp, named, domainProbe = domainProbe) == null

    // Returns null on success, otherwise "stage: ExceptionType (detail)".
    fun probe(
        password: String,
        timeoutMs: Long = 8_000,
        onExitIp: (String) -> Unit = {},
        named: Boolean = false,
        requireTransfer: Boolean = false,
        domainProbe: Boolean = false,
    ): String? {
        var stage = "local-connect"
        // named takes priority over domainProbe. With neither flag the target is an IP literal, so
        // the TLS certificate must match that IP.
        val trustedExit = if (named) "cp.cloudflare.com" else if (domainProbe) "speed.cloudflare.com" else "1.1.1.1"
        return try {
            // The millisecond budget is converted to nanoseconds, for example 8000 ms gives 8e9
            // ns. Every later read takes its timeout from what is left of this one deadline.
            val deadline = System.nanoTime() + timeoutMs * 1_000_000
            Socket().use { control ->
                control.connect(InetSocketAddress("127.0.0.1", EngineConfig.PROBE_PORT), 2_000)
                // soTimeout is set again before each blocking phase, so the handshake as a whole
                // stays within timeoutMs rather than timeoutMs for each read.
                control.soTimeout = remaining(deadline)
                val input = control.getInputStream()
                val output = control.getOutputStream()
                stage = "socks-greeting"
                // This is the SOCKS5 greeting: version 5, one method, method 2
                // (username/password). A reply other than 5,2 stops here.
                output.write(byteArrayOf(5, 1, 2))
                output.flush()
                if (input.read() != 5 || input.read() != 2) error("refused")

                control.soTimeout = remaining(deadline)
                stage = "socks-auth"
                val user = "probe".toByteArray(Charsets.UTF_8)
                // The RFC 1929 subnegotiation sends version 1 and length-prefixed username and
                // password fields. A status byte of 0 means success.
                val pass = password.toByteArray(Charsets.US_ASCII)
                output.write(
                    byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass
                )
                output.flush()
                if (input.read() != 1 || input.read() != 0) error("refused")

                control.soTimeout = remaining(deadline)
                // Any failure while connecting, including a timeout, is rethrown with the stage
                // changed to upstream-connect.
                try {
                    if (named || domainProbe) {
                        val host = trustedExit.toByteArray(Charsets.US_ASCII)
                        output.write(
                            byteArrayOf(5, 1, 0, 3, host.size.toByte()) + host + byteArrayOf(0x01, 0xBB.toByte())
                        )
                    } else {
                        output.write(byteArrayOf(5, 1, 0, 1, 1, 1, 1, 1, 0x01, 0xBB.toByte()))
                    }
                    output.flush()
                    val version = input.read()
                    val reply = input.read()
                    if (version != 5 || reply != 0) error("socks-reply-$reply")
                    if (input.read() != 0) error("reserved")
                    // The bound address length depends on the address type: 4 for IPv4, 16 for
                    // IPv6, or a length byte for a domain. Reading -1 or 0 there fails the check.
                    val bound = when (input.read()) {
                        1 -> 4
                        4 -> 16
                        3 -> input.read().also { check(it in 1..255) }
                        else -> error("address")
                    }
                    // The bound address and its two-byte port are skipped so that the stream lines
                    // up with the tunnelled data. For IPv4 that is 6 bytes.
                    repeat(bound + 2) {
                        control.soTimeout = remaining(deadline)
                        if (input.read() < 0) error("Check failed.")
                    }
                } catch (failure: Throwable) {
                    stage = "upstream-connect"
                    throw failure
                }

                stage = "tls"
                val context = SSLContext.getInstance("TLS").apply { init(null, null, null) }
                // TLS is layered on the existing control socket with autoClose set, so closing tls
                // also closes control.
                val tls = (context.socketFactory.createSocket(control, trustedExit, 443, true) as SSLSocket)
                tls.use {
                    tls.soTimeout = remaining(deadline)
                    // The HTTPS endpoint identification setting makes the handshake check the
                    // certificate hostname against trustedExit.
                    tls.sslParameters = tls.sslParameters.apply {
                        endpointIdentificationAlgorithm = "HTTPS"
                    }
                    tls.startHandshake()
                    stage = "http"
                    val request = if (named) {
                        "GET /generate_204 HTTP/1.1\r\n" +
                            "Host: $trustedExit\r\nConnection: close\r\n\r\n"
                    } else {
                        "GET /cdn-cgi/trace HTTP/1.1\r\n" +
                            "Host: $trustedExit\r\nConnection: close\r\n\r\n"
                    }
                    tls.outputStream.write(request.toByteArray(Charsets.US_ASCII))
                    tls.outputStream.flush()
                    // The status line is read one byte at a time up to the first LF, at most 512
                    // characters. The CR stays at the end, which does not affect the startsWith
                    // test.
                    val statusLine = buildString {
                        while (length < 512) {
                            tls.soTimeout = remaining(deadline)
                            when (val next = tls.inputStream.read()) {
                                -1 -> error("closed")
                                10 -> break
                                else -> append(next.toChar())
                            }
                        }
                    }
                    val expected = if (named) "HTTP/1.1 204 " else "HTTP/1.1 200 "
                    // A length of 512 means no LF arrived within the cap, and the probe fails.
                    if (statusLine.length >= 512 || !statusLine.startsWith(expected)) error("status")
                    // Best effort: report the exit IP if a matching line shows up in the body.
                    runCatching {
                        val lineBuffer = StringBuilder()
                        repeat(4_096) {
                            tls.soTimeout = remaining(deadline)
                            val next = tls.inputStream.read()
                            if (next < 0) return@runCatching
                            if (next == '\n'.code) {
                                traceIp.find(lineBuffer.toString().trimEnd('\r'))?.let {
                                    onExitIp(it.groupValues[1])
                                    return@runCatching
                                }
                                lineBuffer.clear()
                            } else if (lineBuffer.length < 128) {
                                lineBuffer.append(next.toChar())
                            }
                        }
                    }
                }
            }
            // Optional download proof over a fresh SOCKS connection.
            if (requireTransfer && !named) {
                stage = "transfer"
                socks(password, "speed.cloudflare.com", 443).use { socket ->
                    val context = SSLContext.getInstance("TLS").apply { init(null, null, null) }
                    (context.socketFactory
                        .createSocket(socket, "speed.cloudflare.com", 443, true) as SSLSocket)
                        .use { tls ->
                            tls.soTimeout = remaining(deadline)
                            tls.sslParameters = tls.sslParameters.apply {
                                endpointIdentificationAlgorithm = "HTTPS"
                            }
                            tls.startHandshake()
                            tls.outputStream.write(
                                (
                                    "GET /__down?bytes=${HttpTransferProof.BYTES} HTTP/1.1\r\n" +
                                        "Host: speed.cloudflare.com\r\n" +
                                        "Accept-Encoding: identity\r\n" +
                                        "Connection: close\r\n\r\n"
                                    ).toByteArray(Charsets.US_ASCII),
                            )
                            tls.outputStream.flush()
                            // This wrapper refreshes the timeout before every read made through
                            // it, so the download is also bounded by the shared deadline.
                            val input = object : FilterInputStream(tls.inputStream) {
                                override fun read(): Int {
                                    socket.soTimeout = remaining(deadline)
                                    tls.soTimeout = remaining(deadline)
                                    return super.read()
                                }

                                override fun read(b: ByteArray, off: Int, len: Int): Int {
                                    tls.soTimeout = remaining(deadline)
                                    return super.read(b, off, len)
                                }
                            }
                            HttpTransferProof.read(input)
                        }
                }
            }
            null
        } catch (failure: Exception) {
            val reason = failure.message?.replace(Regex("/?\\d{1,3}(\\.\\d{1,3}){3}(:\\d+)?"), "")
                ?.filter { it.isLetterOrDigit() || it in " .-_" }
                ?.take(80)
                ?.ifBlank { null }
            "$stage: ${failure.javaClass.simpleName}${reason?.let { " ($it)" }.orEmpty()}"
        }
    }

    /**
     * Returns the whole milliseconds left. It throws instead of returning 0 or less, because a
     * socket timeout of 0 means waiting forever.
     */
    private fun remaining(deadline: Long): Int {
        val value = ((deadline - System.nanoTime()) / 1_000_000).toInt()
        if (value <= 0) error("timeout")
        return value
    }

    // Opens an authenticated SOCKS5 connection to host:port through the local proxy.
    @Throws(IOException::class)
    fun socks(password: String, host: String, port: Int): Socket {
        // Performs the same SOCKS5 handshake as probe, but with a fixed 10-second timeout per read
        // and no deadline. The caller owns the returned socket. On any failure the socket is
        // closed before the exception is rethrown.
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress("127.0.0.1", EngineConfig.PROBE_PORT), 2_000)
            socket.soTimeout = 10_000
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            output.write(byteArrayOf(5, 1, 2))
            output.flush()
            if (input.read() != 5 || input.read() != 2) error("refused")
            val user = "probe".toByteArray(Charsets.UTF_8)
            val pass = password.toByteArray(Charsets.US_ASCII)
            output.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass)
            output.flush()
            if (input.read() != 1 || input.read() != 0) error("refused")
            val domain = host.toByteArray(Charsets.US_ASCII)
            output.write(
                byteArrayOf(5, 1, 0, 3, domain.size.toByte()) + domain +
                        byteArrayOf((port shr 8).toByte(), port.toByte()),
            )
            output.flush()
            if (input.read() != 5 || input.read() != 0) error("socks-reply")
            if (input.read() != 0) error("reserved")
            val addressSize = when (input.read()) {
                1 -> 4
                4 -> 16
                3 -> input.read().also { check(it in 1..255) }
                else -> error("address")
            }
            // The bound address and port are consumed so that the returned socket starts at the
            // tunnelled stream.
            repeat(addressSize + 2) { if (input.read() < 0) error("Check failed.") }
            return socket
        } catch (failure: Exception) {
            runCatching { socket.close() }
            throw failure
        }
    }
}
