/*
 * Exposes PolicyCommands.addDomain as a String function that forwards each domain unchanged.
 */
package net.veldevel.android

internal class AddDomainRef(private val receiver: PolicyCommands) : (String) -> Unit {
    override fun invoke(raw: String) = receiver.addDomain(raw)
}
