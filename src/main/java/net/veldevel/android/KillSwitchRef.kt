/*
 * Exposes PolicyCommands.killSwitch as a KillSwitchMode function that forwards each call
 * unchanged.
 */
package net.veldevel.android

import net.veldevel.policy.KillSwitchMode

internal class KillSwitchRef(private val receiver: PolicyCommands) : (KillSwitchMode) -> Unit {
    override fun invoke(mode: KillSwitchMode) = receiver.killSwitch(mode)
}
