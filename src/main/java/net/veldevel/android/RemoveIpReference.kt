/*
 * Exposes removeIp of a bound PolicyCommands as an (IpRule) -> Unit callback that forwards the
 * given rule object to that receiver.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl
import net.veldevel.policy.IpRule

private class RemoveIpReference(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, PolicyCommands::class.java, "removeIp", "removeIp(Lnet/veldevel/policy/IpRule;)V", 0,
), (IpRule) -> Unit {
    override fun invoke(rule: IpRule) { (receiver as PolicyCommands).removeIp(rule) }
}
