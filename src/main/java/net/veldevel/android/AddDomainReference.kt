/*
 * Wraps a bound PolicyCommands receiver as a (String) -> Unit, so its addDomain can be passed as a
 * callback.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl

private class AddDomainReference(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, PolicyCommands::class.java, "addDomain", "addDomain(Ljava/lang/String;)V", 0,
), (String) -> Unit {
    override fun invoke(raw: String) { (receiver as PolicyCommands).addDomain(raw) }
}
