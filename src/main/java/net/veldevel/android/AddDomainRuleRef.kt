/*
 * Wraps PolicyCommands.addDomainRule as a three-argument function and forwards the String, Route
 * and Boolean in the same order.
 */
package net.veldevel.android

import net.veldevel.policy.Route

internal class AddDomainRuleRef(private val receiver: PolicyCommands) : (String, Route, Boolean) -> Unit {
    override fun invoke(raw: String, route: Route, sensitive: Boolean) = receiver.addDomainRule(raw, route, sensitive)
}
