/*
 * Forwards a String and a Boolean, in that order, to PolicyCommands.filterExemptApp as a function
 * value.
 */
package net.veldevel.android

internal class FilterExemptAppRef(private val receiver: PolicyCommands) : (String, Boolean) -> Unit {
    override fun invoke(packageName: String, exempt: Boolean) = receiver.filterExemptApp(packageName, exempt)
}
