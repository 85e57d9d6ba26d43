/*
 * Implements TunnelControl for Android: the three state properties hand out the same TunnelRuntime
 * flow objects, and every command is forwarded to SangVpnService, with reload being a start that
 * passes reload = true.
 */
package net.veldevel.android.vpn

import android.content.Context
import kotlinx.coroutines.flow.StateFlow
import net.veldevel.policy.Policy
import net.veldevel.policy.TrafficSnapshot

/** Launches and reads the Android implementation through the shared command/status interface. */
class AndroidTunnelControl(context: Context) : TunnelControl {
    /**
     * Only the application context is kept, so this object never holds on to an activity that
     * created it.
     */
    private val context = context.applicationContext
    override val state: StateFlow<TunnelState> = TunnelRuntime.state
    override val traffic: StateFlow<TrafficSnapshot?> = TunnelRuntime.traffic
    override val appliedPolicy: StateFlow<Policy?> = TunnelRuntime.applied

    override fun start() = SangVpnService.start(context)
    override fun reload() = SangVpnService.start(context, keepPolicy = true)
    override fun stop() = SangVpnService.stop(context)
}
