/*
 * Exposes AppModel.selectServer as a one-string callback, forwarding the argument unchanged.
 */
package net.veldevel.android

private class SelectServerRef(private val model: AppModel) : (String) -> Unit {
	override fun invoke(id: String) = model.selectServer(id)
}
