/*
 * Sends DNS queries from the VPN's DNS engine straight to the physical network so they bypass the
 * tunnel. It declares itself raw, so callers are expected to use exchange, which forwards the
 * whole wire-format message; lookup only raises an error. From API 29 the query goes through
 * DnsResolver on the network that physicalNetwork returns. The waiting thread is released by an
 * answer, an error, a cancel from the ExchangeContext, or a 10-second timeout. Older devices
 * instead send plain UDP to each of the network's DNS servers in turn.
 */
package net.veldevel.android.vpn

import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.Func
import io.nekohasekai.libbox.LocalDNSTransport
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class NetworkDnsTransport(
    private val connectivity: ConnectivityManager,
    private val physicalNetwork: () -> Network?,
) : LocalDNSTransport {

    override fun raw(): Boolean = true

    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        error("Raw DNS transport required")
    }

    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
        // The network is read on every call, so a change of physical network takes effect on the
        // next query.
        val network = physicalNetwork() ?: error("No physical network for direct DNS")

        if (Build.VERSION.SDK_INT < 29) {
            ctx.rawSuccess(udpExchange(network, message))
            return
        }

        val cancelSignal = CancellationSignal()
        val done = CountDownLatch(1)
        val answer = AtomicReference<ByteArray>()
        val failure = AtomicReference<Exception>()

        // Counting down here wakes the waiting thread on cancellation; answer is then still null,
        // which the check below turns into the cancelled error.
        ctx.onCancel(object : Func {
            override fun invoke() {
                cancelSignal.cancel()
                done.countDown()
            }
        })
        try {
            // FLAG_NO_CACHE_LOOKUP skips the system cache, and the direct executor runs callbacks
            // on the resolver's own thread; the response is forwarded whatever its rcode.
            DnsResolver.getInstance().rawQuery(
                network,
                message,
                DnsResolver.FLAG_NO_CACHE_LOOKUP,
                Executor { it.run() },
                cancelSignal,
                object : DnsResolver.Callback<ByteArray> {
                    override fun onAnswer(response: ByteArray, rcode: Int) {
                        answer.set(response)
                        done.countDown()
                    }

                    override fun onError(error: DnsResolver.DnsException) {
                        failure.set(error)
                        done.countDown()
                    }
                },
            )
            if (!done.await(10, TimeUnit.SECONDS)) error("Direct DNS timed out")
            // A resolver error takes precedence over any answer.
            failure.get()?.let { throw it }
            ctx.rawSuccess(answer.get() ?: error("Direct DNS cancelled"))
        } finally {
            // Cancels a query still pending after a timeout or failure.
            cancelSignal.cancel()
        }
    }

    /** Plain UDP query to the physical network's DNS servers, for pre-29 devices. */
    @Suppress("DEPRECATION")
    private fun udpExchange(network: Network, message: ByteArray): ByteArray {
        val servers = checkNotNull(connectivity.getLinkProperties(network)).dnsServers
        check(servers.isNotEmpty()) { "No DNS server on the physical network" }
        var last: Exception? = null
        for (server in servers) {
            try {
                // The first server that replies within 4 seconds wins, and its reply is trimmed
                // from the 4096-byte buffer to the received length; each failure is remembered, so
                // the last one is rethrown once all servers fail.
                return DatagramSocket().use { socket ->
                    network.bindSocket(socket)
                    socket.soTimeout = 4000
                    socket.send(DatagramPacket(message, message.size, server, 53))
                    val buffer = ByteArray(4096)
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    buffer.copyOf(packet.length)
                }
            } catch (e: Exception) {
                last = e
            }
        }
        throw last ?: error("Direct DNS failed")
    }

}
