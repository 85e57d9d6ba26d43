/*
 * Runs the gateway's favourites change on the io dispatcher and returns the set that the gateway
 * reports.
 */
package net.veldevel.android.account

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FavouritesRepository(
    private val gateway: FavouritesGateway,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    suspend fun change(token: String, add: Set<String>, remove: Set<String>): Set<String> =
        withContext(io) { gateway.change(token, add, remove) }
}
