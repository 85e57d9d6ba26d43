package net.veldevel.android.account

/** No remote mirror; the added ids are returned unchanged. */
object NoFavourites : FavouritesGateway {
    /**
     * Remove is ignored, and earlier favourites are not kept.
     */
    override fun change(token: String, add: Set<String>, remove: Set<String>): Set<String> = add
}
