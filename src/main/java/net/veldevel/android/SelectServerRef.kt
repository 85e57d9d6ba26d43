/*
 * Exposes AppModel.selectServer as a one-string callback, forwarding the argument unchanged.
 */
package net.veldevel.android

private class SelectServerRef(private val model: AppModel) : (String) -> Unit {
	override fun invoke(p0: String) = model.selectServer(p0)
}
