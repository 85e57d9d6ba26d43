/*
 * Exposes PolicyCommands.removeDomainRule as a DomainRule function that forwards each rule
 * unchanged to the receiver.
 */
package net.veldevel.android

import net.veldevel.policy.DomainRule

internal class RemoveDomainRuleRef(private val receiver: PolicyCommands) : (DomainRule) -> Unit {
    override fun invoke(rule: DomainRule) = receiver.removeDomainRule(rule)
}
