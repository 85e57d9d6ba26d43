/*
 * Exposes AppModel.deleteProfile as a no-argument callback holding a reference to the model.
 */
package net.veldevel.android

private class DeleteProfileRef(private val model: AppModel) : () -> Unit {
	override fun invoke() = model.deleteProfile()
}
