/*
 * Persists favourite server ids, a second synced favourites set and the auto-selection flag in
 * SharedPreferences. Each setter writes asynchronously with apply.
 */
package net.veldevel.android.servers

import android.content.SharedPreferences

class ServerPreferences(private val prefs: SharedPreferences) {
    var favourites: Set<String>
        get() = prefs.getStringSet(FAVOURITES, emptySet())?.toSet() ?: emptySet()
        set(value) = prefs.edit().putStringSet(FAVOURITES, value.toSet()).apply()

    /** Null until a value has been stored; setting null removes it. */
    var synced: Set<String>?
        get() = if (prefs.contains(SYNCED)) {
            // The contains check tells a never-stored value (null) apart from a stored empty set.
            prefs.getStringSet(SYNCED, emptySet())?.toSet() ?: emptySet()
        } else {
            null
        }
        set(value) = prefs.edit().apply {
            // Removing the key makes the getter return null again.
            if (value == null) remove(SYNCED) else putStringSet(SYNCED, value.toSet())
        }.apply()

    var auto: Boolean
        get() = prefs.getBoolean(AUTO, false)
        set(value) = prefs.edit().putBoolean(AUTO, value).apply()

    private companion object {
        const val FAVOURITES = "favourite_servers"
        const val SYNCED = "favourite_servers_synced"
        const val AUTO = "auto_server"
    }
}
