/*
 * Exposes PolicyCommands.removeDomain as a String function that forwards each domain directly.
 */
package net.veldevel.android

internal class RemoveDomainRef(private val receiver: PolicyCommands) : (String) -> Unit {
    override fun invoke(domain: String) = receiver.removeDomain(domain)
}
