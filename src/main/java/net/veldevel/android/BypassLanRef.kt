/*
 * Adapts PolicyCommands.bypassLan into a Boolean function value that forwards each call.
 */
package net.veldevel.android

internal class BypassLanRef(private val receiver: PolicyCommands) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = receiver.bypassLan(enabled)
}
