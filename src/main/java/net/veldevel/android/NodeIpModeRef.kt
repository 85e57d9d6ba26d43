/*
 * Exposes PolicyCommands.nodeIpMode as a one-argument function that takes a NodeIpMode.
 */
package net.veldevel.android

import net.veldevel.policy.NodeIpMode

internal class NodeIpModeRef(private val receiver: PolicyCommands) : (NodeIpMode) -> Unit {
    override fun invoke(mode: NodeIpMode) = receiver.nodeIpMode(mode)
}
