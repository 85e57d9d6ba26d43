/*
 * Wraps removeDomain on a bound PolicyCommands as a (String) -> Unit. invoke casts the receiver
 * and passes the domain through.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl

private class RemoveDomainReference(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, PolicyCommands::class.java, "removeDomain", "removeDomain(Ljava/lang/String;)V", 0,
), (String) -> Unit {
    override fun invoke(domain: String) { (receiver as PolicyCommands).removeDomain(domain) }
}
