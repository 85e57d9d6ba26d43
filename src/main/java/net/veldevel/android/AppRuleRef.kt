/*
 * Wraps PolicyCommands.appRule as a three-argument function and passes the String, Route and
 * Boolean through in order.
 */
package net.veldevel.android

import net.veldevel.policy.Route

internal class AppRuleRef(private val receiver: PolicyCommands) : (String, Route, Boolean) -> Unit {
    override fun invoke(p1: String, p2: Route, p3: Boolean) = receiver.appRule(p1, p2, p3)
}
