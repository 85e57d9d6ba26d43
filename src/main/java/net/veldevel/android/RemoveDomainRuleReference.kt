/*
 * Adapts removeDomainRule of a bound PolicyCommands to a (DomainRule) -> Unit, so this callback
 * takes a DomainRule object rather than text.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl
import net.veldevel.policy.DomainRule

private class RemoveDomainRuleReference(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, PolicyCommands::class.java, "removeDomainRule", "removeDomainRule(Lnet/veldevel/policy/DomainRule;)V", 0,
), (DomainRule) -> Unit {
    override fun invoke(rule: DomainRule) { (receiver as PolicyCommands).removeDomainRule(rule) }
}
