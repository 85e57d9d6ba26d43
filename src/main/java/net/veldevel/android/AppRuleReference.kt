/*
 * Exposes appRule of a bound PolicyCommands as a function value taking a package name, a route and
 * a sensitive flag. invoke casts receiver, so it must hold a PolicyCommands.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl
import net.veldevel.policy.Route

private class AppRuleReference(receiver: Any?) : FunctionReferenceImpl(
    3, receiver, PolicyCommands::class.java, "appRule", "appRule(Ljava/lang/String;Lnet/veldevel/policy/Route;Z)V", 0,
), (String, Route, Boolean) -> Unit {
    override fun invoke(
        packageName: String,
        route: Route,
        sensitive: Boolean,
    ) { (receiver as PolicyCommands).appRule(packageName, route, sensitive) }
}
