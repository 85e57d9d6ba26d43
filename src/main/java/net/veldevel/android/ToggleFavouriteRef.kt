/*
 * Exposes AppModel.toggleFavourite as a one-string callback, forwarding the argument unchanged.
 */
package net.veldevel.android

private class ToggleFavouriteRef(private val model: AppModel) : (String) -> Unit {
	override fun invoke(id: String) = model.toggleFavourite(id)
}
