/*
 * Adapts contentFilter of a bound PolicyCommands to a (ContentFilter, Boolean) -> Unit. invoke
 * forwards the filter and its enabled flag, keeping that argument order.
 */
package net.veldevel.android

import kotlin.jvm.internal.FunctionReferenceImpl
import net.veldevel.policy.ContentFilter

private class ContentFilterReference(receiver: Any?) : FunctionReferenceImpl(
    2, receiver, PolicyCommands::class.java, "contentFilter", "contentFilter(Lnet/veldevel/policy/ContentFilter;Z)V", 0,
), (ContentFilter, Boolean) -> Unit {
    override fun invoke(
        filter: ContentFilter,
        enabled: Boolean,
    ) { (receiver as PolicyCommands).contentFilter(filter, enabled) }
}
