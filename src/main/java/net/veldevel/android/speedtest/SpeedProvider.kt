/*
 * Describes speed-test endpoints and builds a checked list of them from JSON. parse validates each
 * entry, rewrites its URL to a canonical https origin and drops duplicates, while the other
 * members read back the stored fields.
 */
package net.veldevel.android.speedtest

import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

data class SpeedProvider(val name: String, val url: String, val nodeId: String? = null, val region: String = "", val free: Boolean = false) {
    val directOnly get() = url == CLOUDFLARE_ORIGIN
    fun toJson() = JSONObject().put("name", name).put("url", url).put("id", nodeId).put("regionId", region).put("free", free)
    companion object {
        val cloudflare = SpeedProvider("Cloudflare", CLOUDFLARE_ORIGIN)

        // Entries that fail to parse or validate are skipped; duplicates by normalized URL are dropped.
        fun parse(items: JSONArray?, managed: Boolean): List<SpeedProvider> {
            // An oversized array rejects the whole list, not only the extra items: managed lists
            // allow 16 entries, others 4.
            if (items == null || items.length() > if (managed) 16 else 4)
                return emptyList()
            return (0 until items.length()).mapNotNull {
                // Missing keys or a malformed URI throw here, turning the entry into null.
                runCatching {
                    val item = items.getJSONObject(it)
                    val name = item.getString("name").trim()
                    val url = item.getString("url").trim()
                    val u = URI(url)
                    val host = u.host?.lowercase()?.trimEnd('.') ?: return@mapNotNull null
                    val id = if (managed) item.getString("id").trim() else null
                    // The id bound applies only to managed entries; for others id is null and
                    // passes.
                    if (name.length !in 1..80 || id?.length?.let { n -> n !in 1..128 } == true)
                        return@mapNotNull null
                    // Only bare https origins are accepted
                    if (u.scheme != "https" || u.userInfo != null || u.rawPath !in listOf("", "/") || u.rawQuery != null ||
                        u.rawFragment != null || u.port.let { p ->
                            p != -1 && p !in 1..65535
                        })
                        return@mapNotNull null
                    if (host in setOf("vendor.example", "www.vendor.example", "api.vendor.example") ||
                        (managed && host == "speed.cloudflare.com"))
                        return@mapNotNull null
                    SpeedProvider(
                        name, URI("https", null, host, u.port.takeIf { p -> p != 443 } ?: -1, null, null, null).toString(), id,
                        item.optString("regionId").take(128),
                        item.optBoolean("free")
                    )
                }.getOrNull()
            }.distinctBy { it.url }
        }
    }
    val destination get() = URI(url).let { it.host + ":" + (it.port.takeIf { p -> p > 0 } ?: 443) }
}
