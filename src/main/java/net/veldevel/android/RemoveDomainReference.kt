package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the descriptor must match removeDomain(String) exactly.
 */
private class RemoveDomainReference(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, PolicyCommands::class.java, "removeDomain", "removeDomain(Ljava/lang/String;)V", 0,
), (String) -> Unit {
    override fun invoke(p1: String) { (receiver as PolicyCommands).removeDomain(p1) }
}
