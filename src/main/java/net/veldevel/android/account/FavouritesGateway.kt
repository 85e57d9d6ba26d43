package net.veldevel.android.account

/** The transport to the account favourites. */
interface FavouritesGateway {
    /** Apply the add/remove and return the resulting set. */
    fun change(token: String, add: Set<String>, remove: Set<String>): Set<String>
}
