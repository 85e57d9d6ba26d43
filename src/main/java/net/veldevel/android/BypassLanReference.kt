/*
 * Wraps bypassLan on a bound PolicyCommands as a (Boolean) -> Unit, passing the enabled flag
 * straight through.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl

private class BypassLanReference(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, PolicyCommands::class.java, "bypassLan", "bypassLan(Z)V", 0,
), (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { (receiver as PolicyCommands).bypassLan(enabled) }
}
