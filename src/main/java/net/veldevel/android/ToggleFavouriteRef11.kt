/*
 * Exposes AppModel.toggleFavourite as a one-argument callback forwarding the string unchanged.
 */
package net.veldevel.android

private class ToggleFavouriteRef11(private val model: AppModel) : (String) -> Unit {
	override fun invoke(p0: String) = model.toggleFavourite(p0)
}
