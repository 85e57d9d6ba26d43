/*
 * Exposes AppModel.chooseAuto as a no-argument callback holding a reference to the model.
 */
package net.veldevel.android

private class ChooseAutoRef(private val model: AppModel) : () -> Unit {
	override fun invoke() = model.chooseAuto()
}
