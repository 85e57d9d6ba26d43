package net.veldevel.android.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** The DNS servers of the device's physical (non-VPN) networks, for the engine's own lookups. */
object SystemResolvers {
    /** Addresses joined by commas, the active network's first; empty without a network. */
    @Suppress("DEPRECATION")
    fun list(context: Context): String {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return ""
        return (listOfNotNull(manager.activeNetwork) + manager.allNetworks)
            .distinct()
            .filter { manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == false }
            .flatMap { manager.getLinkProperties(it)?.dnsServers.orEmpty() }
            .mapNotNull { it.hostAddress?.substringBefore('%') }
            .distinct()
            .joinToString(",")
    }
}
