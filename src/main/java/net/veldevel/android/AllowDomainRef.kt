/*
 * Exposes PolicyCommands.allowDomain as a String function that forwards each domain directly.
 */
package net.veldevel.android

internal class AllowDomainRef(private val receiver: PolicyCommands) : (String) -> Unit {
    override fun invoke(raw: String) = receiver.allowDomain(raw)
}
