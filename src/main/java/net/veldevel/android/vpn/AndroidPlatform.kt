/*
 * Implements the libbox platform interface on Android for SangVpnService. A network callback keeps
 * a concurrent map of non-VPN networks and their link properties. After each change, update picks
 * one physical network, sets it as the service's underlying network and reports it to the libbox
 * listener. The changed callback runs only when a network is gained or lost and the selection
 * differs as a result. startDefaultInterfaceMonitor seeds the map and registers the callback once,
 * and close undoes both. Operations this platform does not offer either return fixed values or
 * throw through error.
 */
package net.veldevel.android.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.system.OsConstants
import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import io.nekohasekai.libbox.NetworkInterface as LibboxNetworkInterface

class AndroidPlatform(private val service: SangVpnService, private val changed: () -> Unit) :
    PlatformInterface {
    private val manager = service.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Written from the network callback and read by physical and getInterfaces; the concurrent map
     * lets these overlap.
     */
    private val networks = ConcurrentHashMap<Network, LinkProperties>()
    @Volatile private var listener: InterfaceUpdateListener? = null
    /**
     * Set by registerMyInterface so that getInterfaces can leave out the tunnel's own interface.
     */
    @Volatile private var ownInterface = ""
    /**
     * Last result of physical, kept so that onAvailable and onLost can compare the selection
     * before and after.
     */
    @Volatile private var selectedPhysical: Network? = null
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val before = selectedPhysical
            // getLinkProperties can return null, for example for a network that is already gone;
            // then nothing is stored, but the selection is still rerun.
            manager.getLinkProperties(network)?.let { networks[network] = it }
            update()
            if (before != selectedPhysical) changed()
        }
        // A link change only refreshes the stored properties and the reported interface and never
        // calls changed.
        override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
            networks[network] = properties
            update()
        }
        // A capability change, such as gaining validation, can change the ranking in physical.
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = update()
        override fun onLost(network: Network) {
            val before = selectedPhysical
            networks.remove(network)
            update()
            if (before != selectedPhysical) changed()
        }
    }

    /**
     * Prefers the system's active network if it is not a VPN. Otherwise it ranks tracked networks
     * by score, with 4 for validated and 2 for Wi-Fi. Validated cellular (4) beats unvalidated
     * Wi-Fi (2), and validated Wi-Fi (6) beats both. The result is null when nothing is tracked.
     */
    fun physical(): Network? = manager.activeNetwork
        ?.takeIf { manager.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true }
        ?: networks.keys
        .sortedByDescending {
            val c = manager.getNetworkCapabilities(it)
            (if (c?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) 4 else 0) +
                (if (c?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) 2 else 0)
        }
        .firstOrNull()

    private fun update() {
        val network = physical()
        selectedPhysical = network
        val properties = network?.let(manager::getLinkProperties)
        val name = properties?.interfaceName
        // Index is -1 when there is no interface name, no Java interface of that name, or the
        // lookup throws.
        val index = name?.let { runCatching { NetworkInterface.getByName(it)?.index }.getOrNull() } ?: -1
        val capabilities = network?.let(manager::getNetworkCapabilities)
        // Passing null rather than an empty array when no network is selected.
        service.setUnderlyingNetworks(network?.let { arrayOf(it) })
        // Metered is true unless NOT_METERED is present, so a missing capabilities object counts
        // as metered.
        listener?.updateDefaultInterface(
            name ?: "",
            index,
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true,
            false,
        )
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        this.listener = listener
        // Seeds the map with networks that already exist, since only networks that change after
        // registration reach the callback.
        manager.allNetworks.forEach { network ->
            val c = manager.getNetworkCapabilities(network)
            if (c?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true) {
                manager.getLinkProperties(network)?.let { networks[network] = it }
            }
        }
        update()
        // Registration happens at most once across repeated starts. The request requires NOT_VPN,
        // so the service's own tunnel is never tracked.
        if (!registered) {
            manager.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                callback,
            )
            registered = true
        }
        update()
    }

    /**
     * Only detaches the listener; the callback stays registered and the map keeps updating until
     * close.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        this.listener = null
    }

    /**
     * selectedPhysical and ownInterface keep their values after close.
     */
    fun close() {
        if (registered) manager.unregisterNetworkCallback(callback)
        registered = false
        networks.clear()
        listener = null
    }

    /**
     * check turns a failed protect into an IllegalStateException, which is how the failure reaches
     * libbox.
     */
    override fun autoDetectInterfaceControl(fd: Int) = check(service.protect(fd))

    override fun openTun(options: TunOptions): Int = service.tunDescriptor(options)

    override fun usePlatformAutoDetectInterfaceControl() = true

    /**
     * procfs is used below Android 10, where the connection owner lookup is not available.
     */
    override fun useProcFS() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner {
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { "Connection owner lookup needs Android 10" }
        val uid = manager.getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(InetAddress.getByName(sourceAddress), sourcePort),
            InetSocketAddress(InetAddress.getByName(destinationAddress), destinationPort),
        )
        // getConnectionOwnerUid returns a negative uid when no owner is found, and check then
        // throws.
        check(uid >= 0)
        return ConnectionOwner().apply { setUserId(uid); setAndroidPackageNames(Strings(service.packageManager.getPackagesForUid(uid)?.asList().orEmpty())) }
    }

    /**
     * Lists the system interfaces except the tunnel's own, matched by name to tracked networks for
     * DNS, type and metered state. An interface with no tracked network gets type 3, no DNS
     * servers and metered true. An interface whose conversion throws is left out of the list.
     */
    override fun getInterfaces(): NetworkInterfaceIterator = Interfaces(
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.name != ownInterface }
            .mapNotNull { interfaceItem ->
            runCatching {
                val entry = networks.entries.firstOrNull { it.value.interfaceName == interfaceItem.name }
                val properties = entry?.value
                val capabilities = entry?.key?.let(manager::getNetworkCapabilities)
                LibboxNetworkInterface().apply {
                    setName(interfaceItem.name)
                    setIndex(interfaceItem.index)
                    setMTU(interfaceItem.mtu)
                    // Strips the scope suffix, so "fe80::1%wlan0" with prefix 64 becomes
                    // "fe80::1/64".
                    setAddresses(Strings(interfaceItem.interfaceAddresses.map { "${it.address.hostAddress!!.substringBefore('%')}/${it.networkPrefixLength}" }))
                    setFlags(
                        (if (interfaceItem.isUp) OsConstants.IFF_UP or OsConstants.IFF_RUNNING else 0) or
                            (if (interfaceItem.isLoopback) OsConstants.IFF_LOOPBACK else 0) or
                            (if (interfaceItem.isPointToPoint) OsConstants.IFF_POINTOPOINT else 0) or
                            (if (interfaceItem.supportsMulticast()) OsConstants.IFF_MULTICAST else 0),
                    )
                    // libbox interface types: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other
                    setType(
                        when {
                            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> 0
                            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> 1
                            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> 2
                            else -> 3
                        },
                    )
                    setDNSServer(Strings(properties?.dnsServers?.mapNotNull { it.hostAddress }.orEmpty()))
                    setGateway(Strings(emptyList()))
                    setMetered(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true)
                }
            }.getOrNull()
        },
    )

    /**
     * Receives physical as a function rather than a fixed network.
     */
    override fun localDNSTransport(): LocalDNSTransport = NetworkDnsTransport(manager, ::physical)

    override fun registerMyInterface(name: String) {
        ownInterface = name
    }

    override fun includeAllNetworks() = true

    override fun underNetworkExtension() = false

    override fun usePlatformShell() = false

    /**
     * Always throws; usePlatformShell returns false.
     */
    override fun checkPlatformShell() {
        error("Unsupported platform operation")
    }

    override fun usePlatformBridge() = false

    override fun readWIFIState(): WIFIState? = null

    override fun createBridge(options: BridgeOptions?): BridgeSession = error("Unsupported platform operation")

    override fun openShellSession(user: PlatformUser?, command: String?, environ: StringIterator?, term: String?, rows: Int, cols: Int): ShellSession = error("Unsupported platform operation")

    override fun lookupUser(username: String?): PlatformUser = error("Unsupported platform operation")

    override fun tailscaleHostname() = ""

    override fun lookupSFTPServer(): String = error("Unsupported platform operation")

    override fun readSystemSSHHostKey(): String = error("Unsupported platform operation")

    override fun clearDNSCache() = Unit

    override fun sendNotification(notification: Notification) = Unit

    override fun cancelNotification(identifier: String, typeID: Int) = Unit

    override fun startNeighborMonitor(listener: NeighborUpdateListener) = Unit

    override fun closeNeighborMonitor(listener: NeighborUpdateListener?) = Unit

    /**
     * Copies the values once. Past the end, next returns an empty string instead of throwing, and
     * len is the count still unread, so three values after one next give 2.
     */
    class Strings(values: List<String>) : StringIterator {
        private val values = values.toList()
        private var position = 0
        override fun hasNext() = position < values.size
        override fun next() = if (hasNext()) values[position++] else ""
        override fun len() = values.size - position
    }

    /**
     * Unlike Strings, next past the end throws the list iterator's NoSuchElementException.
     */
    private class Interfaces(values: List<LibboxNetworkInterface>) : NetworkInterfaceIterator {
        private val iterator = values.iterator()
        override fun hasNext() = iterator.hasNext()
        override fun next(): LibboxNetworkInterface = iterator.next()
    }
}
