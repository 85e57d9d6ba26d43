/*
 * Holds the tunnel's latest presence, phase, system protection, applied policy, active way and
 * traffic snapshot, each in a private MutableStateFlow exposed read-only as a StateFlow. Writers
 * call the publish methods, and collectors see only the most recent value. Each publish replaces
 * the previous value, and StateFlow skips notifying collectors when the new value equals the
 * current one.
 */
package net.veldevel.android.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.veldevel.policy.Policy
import net.veldevel.policy.TrafficSnapshot

/**
 * A tiny process-local cell through which the VPN service publishes its
 * state to the UI.
 */
object TunnelRuntime {
    private val mutablePresence = MutableStateFlow<PresenceView?>(null)
    val presence: StateFlow<PresenceView?> = mutablePresence.asStateFlow()

    private val mutable = MutableStateFlow(TunnelState())
    val state: StateFlow<TunnelState> = mutable.asStateFlow()

    /**
     * Plain volatile field outside the flows, so collectors are never told when it changes and
     * readers must poll it.
     */
    @Volatile
    internal var failure: String? = null

    private val mutableSystem = MutableStateFlow<SystemProtection?>(null)
    val system: StateFlow<SystemProtection?> = mutableSystem.asStateFlow()

    private val mutableApplied = MutableStateFlow<Policy?>(null)
    val applied: StateFlow<Policy?> = mutableApplied.asStateFlow()

    private val mutableWay = MutableStateFlow<ActiveWay?>(null)
    val way: StateFlow<ActiveWay?> = mutableWay.asStateFlow()

    private val mutableTraffic = MutableStateFlow<TrafficSnapshot?>(null)
    val traffic: StateFlow<TrafficSnapshot?> = mutableTraffic.asStateFlow()

    fun publishPresence(view: PresenceView?) { mutablePresence.value = view }

    /**
     * A fresh TunnelState is built on each call, so an omitted error or server id resets to null
     * instead of keeping the earlier value.
     */
    fun publish(phase: TunnelPhase, error: Int? = null, connectedServerId: String? = null) {
        mutable.value = TunnelState(phase, error, connectedServerId)
    }

    fun publishSystem(value: SystemProtection?) {
        mutableSystem.value = value
    }

    fun publishApplied(policy: Policy?) {
        mutableApplied.value = policy
    }

    fun publishWay(way: ActiveWay?) {
        mutableWay.value = way
    }

    fun publishTraffic(snapshot: TrafficSnapshot?) {
        mutableTraffic.value = snapshot
    }
}
