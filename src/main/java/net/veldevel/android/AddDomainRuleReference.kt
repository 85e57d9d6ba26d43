/*
 * Exposes addDomainRule of a bound PolicyCommands as a three-argument function value. invoke casts
 * the stored receiver and forwards the domain text, route and sensitive flag unchanged.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl
import net.veldevel.policy.Route

private class AddDomainRuleReference(receiver: Any?) : FunctionReferenceImpl(
    3, receiver, PolicyCommands::class.java, "addDomainRule", "addDomainRule(Ljava/lang/String;Lnet/veldevel/policy/Route;Z)V", 0,
), (String, Route, Boolean) -> Unit {
    override fun invoke(
        raw: String,
        route: Route,
        sensitive: Boolean,
    ) { (receiver as PolicyCommands).addDomainRule(raw, route, sensitive) }
}
