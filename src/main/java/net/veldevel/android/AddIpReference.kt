/*
 * Turns addIp on a bound PolicyCommands into a (String, Route, Boolean) -> Unit. The arity 3 and
 * the signature string given to FunctionReferenceImpl match that method.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl
import net.veldevel.policy.Route

private class AddIpReference(receiver: Any?) : FunctionReferenceImpl(
    3, receiver, PolicyCommands::class.java, "addIp", "addIp(Ljava/lang/String;Lnet/veldevel/policy/Route;Z)V", 0,
), (String, Route, Boolean) -> Unit {
    override fun invoke(
        raw: String,
        route: Route,
        sensitive: Boolean,
    ) { (receiver as PolicyCommands).addIp(raw, route, sensitive) }
}
