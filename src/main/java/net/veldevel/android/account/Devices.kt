package net.veldevel.android.account

import org.json.JSONObject

/** The number of online devices from a count reply. */
fun parseCount(j: JSONObject): DeviceCount {
    // A reply without the count is unknown, not zero, so it fails instead of reading as 0.
    if (!j.has("online") || j.isNull("online")) throw IllegalArgumentException("count unknown")
    return DeviceCount(j.optInt("online", 0).coerceAtLeast(0), limitOrNull(j))
}

/** The registered devices, the current one marked, with their online state. */
fun parseDevices(j: JSONObject): DeviceBook {
    val items = j.optJSONArray("devices")
    // A missing array gives the range 0 until 0, so the !! below runs only when items is non-null.
    val list = (0 until (items?.length() ?: 0)).map { i ->
        val o = items!!.getJSONObject(i)
        DeviceItem(
            id = o.getString("id"),
            name = o.optString("name", ""),
            online = o.optBoolean("online", false),
            current = o.optBoolean("current", false),
            kind = o.optString("kind", ""),
            os = o.optString("os", ""),
        )
    }
    // An online count in the reply wins. Only when it is absent or null is it counted from the
    // listed devices.
    val online = if (j.has("online") && !j.isNull("online")) j.optInt("online", 0) else list.count { it.online == true }
    return DeviceBook(list, online.coerceAtLeast(0), limitOrNull(j))
}

/**
 * A zero or negative limit is read as no limit (null).
 */
private fun limitOrNull(j: JSONObject): Int? =
    if (j.has("limit") && !j.isNull("limit")) j.optInt("limit").takeIf { it > 0 } else null

/**
 * A device name built from manufacturer and model, keeping only letters, digits
 * and basic punctuation, at most 40 characters; "Android" when nothing is left.
 */
fun deviceLabel(manufacturer: String?, model: String?): String {
    val man = (manufacturer ?: "").trim()
    val mod = (model ?: "").trim()
    // The manufacturer is not repeated when the model already starts with it. "Google"+"Pixel 7"
    // gives "Google Pixel 7", but "Samsung"+"samsung X" stays "samsung X".
    val full = if (mod.startsWith(man, ignoreCase = true) || man.isEmpty()) mod else "$man $mod"
    // Trimming after filtering removes spaces left where characters were dropped.
    val clean = full.filter { it.isLetterOrDigit() || it in " -_.()+" }.trim().take(40)
    return clean.ifEmpty { "Android" }
}
