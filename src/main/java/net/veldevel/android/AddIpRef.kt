/*
 * Wraps PolicyCommands.addIp as a three-argument function and forwards the String, Route and
 * Boolean in order.
 */
package net.veldevel.android

import net.veldevel.policy.Route

internal class AddIpRef(private val receiver: PolicyCommands) : (String, Route, Boolean) -> Unit {
    override fun invoke(p1: String, p2: Route, p3: Boolean) = receiver.addIp(p1, p2, p3)
}
