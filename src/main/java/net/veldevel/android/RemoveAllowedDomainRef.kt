/*
 * Exposes PolicyCommands.removeAllowedDomain as a String function that forwards each domain
 * unchanged.
 */
package net.veldevel.android

internal class RemoveAllowedDomainRef(private val receiver: PolicyCommands) : (String) -> Unit {
    override fun invoke(domain: String) = receiver.removeAllowedDomain(domain)
}
