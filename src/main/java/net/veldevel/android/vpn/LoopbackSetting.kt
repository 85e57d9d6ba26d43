package net.veldevel.android.vpn

import java.net.ConnectException
import java.net.InetSocketAddress

/**
 * Test setting, read where the app dials an address it names itself (NetworkProbe's edges and
 * hosts): the system property `veldevel.loopback` ("target=host:port,...", target being
 * "name:port", "name" or "*"), which the engine stand-in reads for its direct outbound too. It
 * points those addresses at stand-ins on this machine; while it is set, an unmapped address is
 * refused, so a run that sets it never reaches an outside address. Unset, nothing changes.
 */
internal object LoopbackSetting {
    fun address(host: String, port: Int): InetSocketAddress? {
        val setting = System.getProperty("veldevel.loopback").orEmpty().trim()
        if (setting.isEmpty()) return null
        val targets = setting.split(',').mapNotNull { entry ->
            entry.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() }
        }.toMap()
        val value = targets["$host:$port"] ?: targets[host] ?: targets["*"]
            ?: throw ConnectException("$host:$port is not mapped by veldevel.loopback")
        return InetSocketAddress(value.substringBeforeLast(':'), value.substringAfterLast(':').toInt())
    }

    /** Where to connect for [host]:[port]: its stand-in while the setting is set, else the address itself. */
    fun target(host: String, port: Int): InetSocketAddress = address(host, port) ?: InetSocketAddress(host, port)
}
