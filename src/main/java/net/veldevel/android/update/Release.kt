/*
 * Turns release JSON into ReleaseInfo, compares dotted versions numerically, and chooses a
 * download URL by ABI preference with the release page as fallback.
 */
package net.veldevel.android.update

import org.json.JSONObject

fun parseRelease(j: JSONObject): ReleaseInfo {
    val androidJson = j.optJSONObject("android")
    // A missing "android" object gives a null entry, and a missing "files" object gives an empty
    // map, but a missing "version" makes getString throw.
    val android = androidJson?.let {
        val filesJson = it.optJSONObject("files")
        ReleaseEntry(
            version = it.getString("version"),
            files = filesJson?.keys()?.asSequence()?.associateWith(filesJson::getString).orEmpty(),
        )
    }
    return ReleaseInfo(android = android, page = j.optString("page"))
}

fun isNewerVersion(candidate: String, current: String): Boolean {
    // Non-numeric parts count as 0 and short lists are padded with 0, so "1.10" beats "1.9" while
    // "1.2" against "1.2.0" is not newer.
    val candidateParts = candidate.split('.').map { it.toIntOrNull() ?: 0 }
    val currentParts = current.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(candidateParts.size, currentParts.size)) {
        val x = candidateParts.getOrElse(i) { 0 }
        val y = currentParts.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    return false
}

// First file URL matching the given ABIs in order, else the release page.
fun downloadFor(entry: ReleaseEntry, page: String, abis: List<String>): String =
    abis.firstNotNullOfOrNull { entry.files[it] } ?: page
