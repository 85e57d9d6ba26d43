/*
 * Lets removeAllowedDomain of a bound PolicyCommands be handed out as a (String) -> Unit,
 * forwarding the domain string to that receiver.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl

private class RemoveAllowedDomainReference(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, PolicyCommands::class.java, "removeAllowedDomain", "removeAllowedDomain(Ljava/lang/String;)V", 0,
), (String) -> Unit {
    override fun invoke(domain: String) { (receiver as PolicyCommands).removeAllowedDomain(domain) }
}
