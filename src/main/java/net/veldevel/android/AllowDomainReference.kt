/*
 * Lets allowDomain on a bound PolicyCommands be passed wherever a (String) -> Unit is expected,
 * forwarding the raw text as is.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl

private class AllowDomainReference(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, PolicyCommands::class.java, "allowDomain", "allowDomain(Ljava/lang/String;)V", 0,
), (String) -> Unit {
    override fun invoke(raw: String) { (receiver as PolicyCommands).allowDomain(raw) }
}
