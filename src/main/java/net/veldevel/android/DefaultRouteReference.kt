/*
 * Presents defaultRoute on a bound PolicyCommands as a (Route) -> Unit callback. The arity 1 given
 * to FunctionReferenceImpl matches its single parameter.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl
import net.veldevel.policy.Route

private class DefaultRouteReference(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, PolicyCommands::class.java, "defaultRoute", "defaultRoute(Lnet/veldevel/policy/Route;)V", 0,
), (Route) -> Unit {
    override fun invoke(route: Route) { (receiver as PolicyCommands).defaultRoute(route) }
}
