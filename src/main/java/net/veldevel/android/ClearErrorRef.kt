/*
 * Exposes AppModel.clearError as a no-argument callback holding a reference to the model.
 */
package net.veldevel.android

private class ClearErrorRef(private val model: AppModel) : () -> Unit {
	override fun invoke() = model.clearError()
}
