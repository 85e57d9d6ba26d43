/*
 * Wraps AppModel.setIndirectRouting as a two-argument function value, forwarding mode and string
 * unchanged.
 */
package net.veldevel.android

private class SetIndirectRoutingRef(private val model: AppModel) : (net.veldevel.policy.IndirectMode, String) -> Unit {
	override fun invoke(mode: net.veldevel.policy.IndirectMode, id: String) = model.setIndirectRouting(mode, id)
}
