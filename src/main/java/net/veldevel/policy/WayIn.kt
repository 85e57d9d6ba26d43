package net.veldevel.policy

/** Kind of connection. */
enum class WayIn {
    /** VLESS with REALITY. */
    REALITY,
    /** Hysteria (QUIC/UDP). */
    HYSTERIA,
    /** Shadowsocks. */
    SHADOWSOCKS,
    /** WireGuard. */
    WIREGUARD,
    /** VLESS over TLS and WebSocket. */
    WEBSOCKET,
    /** VLESS through a CDN. */
    CDN,
    /** DNS tunnel. */
    DNS,
    /** SOAR DNS tunnel. */
    SOAR,
    /** DNS engine of kind "cotten". */
    COTTEN,
    /** DNS engine of any other kind. */
    MASTER,
}
