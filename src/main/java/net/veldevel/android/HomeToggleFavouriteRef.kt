/*
 * Exposes AppModel.toggleFavourite as a one-argument callback forwarding the string unchanged.
 */
package net.veldevel.android

private class HomeToggleFavouriteRef(private val model: AppModel) : (String) -> Unit {
	override fun invoke(id: String) = model.toggleFavourite(id)
}
