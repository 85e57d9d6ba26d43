/*
 * Wraps PolicyCommands.appRule as a three-argument function and passes the String, Route and
 * Boolean through in order.
 */
package net.veldevel.android

import net.veldevel.policy.Route

internal class AppRuleRef(private val receiver: PolicyCommands) : (String, Route, Boolean) -> Unit {
    override fun invoke(packageName: String, route: Route, sensitive: Boolean) = receiver.appRule(packageName, route, sensitive)
}
