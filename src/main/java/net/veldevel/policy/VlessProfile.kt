package net.veldevel.policy

import java.util.UUID

/**
 * Not a data class, so there is no copy(); through() passes every field by position, and a new
 * parameter must be added there too.
 */
class VlessProfile(
    val name: String,
    val server: String,
    val port: Int,
    /** Secret field; kept out of toString. */
    val uuid: UUID,
    /** TLS SNI. */
    val serverName: String,
    val fingerprint: String?,
    /** ALPN values offered during the TLS handshake, in order of preference. */
    val alpn: List<String>,
    val websocketHost: String,
    val websocketPath: String,
    /** If present, this is a REALITY profile. */
    val reality: RealityOptions? = null,
    /** If present, this is a Hysteria profile. */
    val hysteria: HysteriaOptions? = null,
    val cdn: Boolean = false,
    /** If present, this is a Shadowsocks profile. */
    val shadowsocks: ShadowsocksOptions? = null,
    /** If present, this is a WireGuard profile. */
    val wireguard: WireGuardOptions? = null,
    /** If present, this is a DNS tunnel profile. */
    val dnstunnel: DnsTunnelOptions? = null,
    /** If present, this is a SOAR profile. */
    val soar: SoarOptions? = null,
    /** If present, this is a DNS engine profile (COTTEN or MASTER). */
    val dnsEngine: DnsEngineOptions? = null,
    /** Indirect route through a peer node, if any. */
    val indirect: IndirectRoute? = null,
    /** Path of the HTTPS+UDP transport, if used. */
    val httpsUdpPath: String? = null,
    val httpsUdpReliable: Boolean = false,
    /** IPv6 address of the node, if known. */
    val nodeIPv6: String? = null,
) {
    /** Same profile, reached through [route]. */
    fun through(route: IndirectRoute): VlessProfile =
        VlessProfile(name, server, port, uuid, serverName, fingerprint, alpn, websocketHost, websocketPath,
            reality, hysteria, cdn, shadowsocks, wireguard, dnstunnel, soar, dnsEngine, route,
            httpsUdpPath, httpsUdpReliable, nodeIPv6)

    /** Kind of connection, chosen by which options are set, in order of precedence. */
    val way: WayIn
        get() = when {
            // Order is precedence: with several options set, the first non-null one wins, so
            // hysteria plus wireguard is HYSTERIA. Reordering changes way and thus
            // UdpTransportFallback keys.
            soar != null -> WayIn.SOAR
            // Case-sensitive exact match; any other kind, including an empty one, is MASTER.
            dnsEngine != null -> if (dnsEngine.kind == "cotten") WayIn.COTTEN else WayIn.MASTER
            hysteria != null -> WayIn.HYSTERIA
            dnstunnel != null -> WayIn.DNS
            wireguard != null -> WayIn.WIREGUARD
            shadowsocks != null -> WayIn.SHADOWSOCKS
            reality != null -> WayIn.REALITY
            // cdn counts only when no option object is set; otherwise it is ignored.
            cdn -> WayIn.CDN
            else -> WayIn.WEBSOCKET
        }

    // Not a data class, so credentials don't leak through toString.
    override fun toString(): String = "VlessProfile(credentials=redacted)"

}

/** Whether this kind of connection is tunnelled through DNS. */
val WayIn.throughDns: Boolean
    get() = this == WayIn.DNS || this == WayIn.SOAR || this == WayIn.COTTEN || this == WayIn.MASTER
