/*
 * Adapts filterExemptApp of a bound PolicyCommands to a (String, Boolean) -> Unit, forwarding the
 * package name and then the exempt flag.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl

private class FilterExemptAppReference(receiver: Any?) : FunctionReferenceImpl(
    2, receiver, PolicyCommands::class.java, "filterExemptApp", "filterExemptApp(Ljava/lang/String;Z)V", 0,
), (String, Boolean) -> Unit {
    override fun invoke(
        packageName: String,
        exempt: Boolean,
    ) { (receiver as PolicyCommands).filterExemptApp(packageName, exempt) }
}
