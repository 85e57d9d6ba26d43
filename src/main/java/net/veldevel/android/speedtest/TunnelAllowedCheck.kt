/*
 * Wraps the controller's `prepare$tunnelAllowed` check as a no-argument Boolean function. It
 * captures server, route, host and run, so the same check can be evaluated again at any time.
 */
package net.veldevel.android.speedtest

import net.veldevel.android.vpn.SangVpnService

private class TunnelAllowedCheck(private val server: String, private val controller: SpeedTestController, private val route: SangVpnService.SpeedRoute, private val host: String, private val run: SpeedTestController.TestRun) : () -> Boolean {
    override fun invoke(): Boolean = SpeedTestController.`prepare$tunnelAllowed`(server, controller, route, host, run)
}
