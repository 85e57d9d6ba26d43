/*
 * Keeps a copy of a bundled blocklist asset in no-backup storage and returns its path. The copy is
 * rewritten only when the stored file's SHA-256 differs from the hash in the asset's metadata.
 */
package net.veldevel.android

import android.content.Context
import android.util.AtomicFile
import net.veldevel.policy.ContentFilter
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

class ContentBlocklistStore(private val context: Context) {
    fun initialPath(category: String = "ads"): String {
        // Only ContentFilter keys other than safe_search are accepted; any other value throws
        // IllegalArgumentException.
        require(category in ContentFilter.entries.map(ContentFilter::key) && category != "safe_search")
        val directory = File(context.noBackupFilesDir, "blocklists").apply { mkdirs() }
        val destination = AtomicFile(File(directory, "bundled-$category.srs"))
        val expected = context.assets.open("blocklists/$category-metadata.json")
            .bufferedReader().use { JSONObject(it.readText()).getString("sha256") }
        // A missing or unreadable file yields null, which never equals the expected hash, so it
        // triggers a fresh copy.
        if (runCatching { digestHex(destination.readFully()) }.getOrNull() != expected) {
            val bytes = context.assets.open("blocklists/$category.srs").use { it.readBytes() }
            // An asset that fails its own checksum throws before any write, leaving the stored
            // file unchanged.
            check(digestHex(bytes) == expected)
            val stream = destination.startWrite()
            try {
                stream.write(bytes)
                destination.finishWrite(stream)
            } catch (error: Exception) {
                // failWrite discards the partial write, so the base file keeps its earlier
                // content.
                destination.failWrite(stream)
                throw error
            }
        }
        return destination.baseFile.absolutePath
    }

    /**
     * Produces lowercase hex with two characters per byte, which is 64 characters for SHA-256.
     */
    private fun digestHex(bytes: ByteArray): String = MessageDigest
        .getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
