package net.veldevel.android.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.veldevel.policy.Policy
import net.veldevel.policy.TrafficSnapshot

/** One facade over the tunnel: start, stop, reload and its observable state. */
interface TunnelControl {
    /**
     * The default reload() only calls start(), so start() must cope with a tunnel that is already
     * running.
     */
    fun start()
    fun stop()

    /** Default = start(); implementations may override with an in-place reload. */
    fun reload() = start()

    val state: StateFlow<TunnelState>
    val traffic: StateFlow<TrafficSnapshot?>

    /** The live enforced policy. Default null = not observable. */
    val appliedPolicy: StateFlow<Policy?> get() = MutableStateFlow<Policy?>(null)
}
