/*
 * Exposes nodeIpMode of a bound PolicyCommands as a (NodeIpMode) -> Unit callback that forwards
 * the chosen mode to that receiver.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl
import net.veldevel.policy.NodeIpMode

private class NodeIpModeReference(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, PolicyCommands::class.java, "nodeIpMode", "nodeIpMode(Lnet/veldevel/policy/NodeIpMode;)V", 0,
), (NodeIpMode) -> Unit {
    override fun invoke(mode: NodeIpMode) { (receiver as PolicyCommands).nodeIpMode(mode) }
}
