package net.veldevel.android.vpn

/** The tunnel's lifecycle phases. */
enum class TunnelPhase { STOPPED, STARTING, GUARDED, CONNECTED, REVOKED }
