/*
 * Models each outcome of the app update check as one sealed type that a when can match
 * exhaustively.
 */
package net.veldevel.android

import net.veldevel.android.update.ReleaseEntry

/** State of the app update check. */
sealed interface UpdateStatus {
    data object Checking : UpdateStatus
    data object Current : UpdateStatus
    /**
     * The only state that carries data: a release entry plus a URL.
     */
    data class Available(val entry: ReleaseEntry, val url: String) : UpdateStatus
    data object Failed : UpdateStatus
    data object Unknown : UpdateStatus
}
