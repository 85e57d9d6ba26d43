/*
 * Exposes AppModel.loadTurquoise as a no-argument callback holding a reference to the model.
 */
package net.veldevel.android

private class LoadTurquoiseRef(private val model: AppModel) : () -> Unit {
	override fun invoke() = model.loadTurquoise()
}
