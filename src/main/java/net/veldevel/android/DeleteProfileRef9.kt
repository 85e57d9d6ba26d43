/*
 * Exposes AppModel.deleteProfile as a no-argument callback holding a reference to the model.
 */
package net.veldevel.android

private class DeleteProfileRef9(private val model: AppModel) : () -> Unit {
	override fun invoke() = model.deleteProfile()
}
