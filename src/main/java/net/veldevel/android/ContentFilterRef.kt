/*
 * Wraps PolicyCommands.contentFilter as a two-argument function and passes the filter and flag
 * through unchanged.
 */
package net.veldevel.android

import net.veldevel.policy.ContentFilter

internal class ContentFilterRef(private val receiver: PolicyCommands) : (ContentFilter, Boolean) -> Unit {
    override fun invoke(filter: ContentFilter, enabled: Boolean) = receiver.contentFilter(filter, enabled)
}
