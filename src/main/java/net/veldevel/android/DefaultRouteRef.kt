/*
 * Exposes PolicyCommands.defaultRoute as a Route function that forwards each call unchanged.
 */
package net.veldevel.android

import net.veldevel.policy.Route

internal class DefaultRouteRef(private val receiver: PolicyCommands) : (Route) -> Unit {
    override fun invoke(route: Route) = receiver.defaultRoute(route)
}
