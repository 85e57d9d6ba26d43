/*
 * Wraps PolicyCommands.addIp as a three-argument function and forwards the String, Route and
 * Boolean in order.
 */
package net.veldevel.android

import net.veldevel.policy.Route

internal class AddIpRef(private val receiver: PolicyCommands) : (String, Route, Boolean) -> Unit {
    override fun invoke(raw: String, route: Route, sensitive: Boolean) = receiver.addIp(raw, route, sensitive)
}
