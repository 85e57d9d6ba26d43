/*
 * Exposes PolicyCommands.allowDomain as a String function that forwards each domain directly.
 */
package net.veldevel.android

internal class AllowDomainRef(private val receiver: PolicyCommands) : (String) -> Unit {
    override fun invoke(p1: String) = receiver.allowDomain(p1)
}
