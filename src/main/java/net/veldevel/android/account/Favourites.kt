package net.veldevel.android.account

import org.json.JSONObject

/** The non-empty favourite ids from a favourites reply. */
fun parseFavourites(j: JSONObject): Set<String> {
    // A reply without the array gives an empty set, not an error.
    val arr = j.optJSONArray("favourites") ?: return emptySet()
    // Duplicates collapse in the set.
    return (0 until arr.length()).mapNotNull { arr.optString(it).ifEmpty { null } }.toSet()
}
