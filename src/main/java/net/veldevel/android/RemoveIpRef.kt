/*
 * Exposes PolicyCommands.removeIp as a function that takes an IpRule and forwards it unchanged.
 */
package net.veldevel.android

import net.veldevel.policy.IpRule

internal class RemoveIpRef(private val receiver: PolicyCommands) : (IpRule) -> Unit {
    override fun invoke(rule: IpRule) = receiver.removeIp(rule)
}
