/*
 * Forwards an entry id to AppModel.toggleFavourite as a one-argument function.
 */
package net.veldevel.android

class ToggleFavouriteAction(private val model: AppModel) : (String) -> Unit {
    override fun invoke(entryId: String) {
        model.toggleFavourite(entryId)
    }
}
