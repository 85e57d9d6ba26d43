package net.veldevel.android.account

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import net.veldevel.policy.OrgLogo
import java.io.File

/**
 * Local store of organisation logo images, one file per logo version under
 * `org-logos`.
 */
class OrgLogoCache(context: Context) {
    private val directory = File(context.applicationContext.filesDir, "org-logos")

    private fun file(version: String): File = File(directory, "$version.img")

    /**
     * The version is checked before it becomes part of a file name.
     */
    fun has(version: String): Boolean = OrgLogo.isVersion(version) && file(version).isFile

    /** Store an image for [version]. Refuses an invalid version, an empty image or one over 300 KiB. */
    fun save(version: String, bytes: ByteArray): Boolean {
        // OrgLogo.MAX_BYTES is 300 × 1024 bytes.
        if (!OrgLogo.isVersion(version) || bytes.isEmpty() ||
            bytes.size > OrgLogo.MAX_BYTES
        ) return false
        return runCatching {
            directory.mkdirs()
            // Writing to a temp file first keeps a partial write from ever sitting under the .img
            // name. If the rename fails, the old file is deleted and the rename tried again.
            val tmp = File(directory, "$version.tmp")
            tmp.writeBytes(bytes)
            (tmp.renameTo(file(version)) || file(version).delete() &&
                tmp.renameTo(file(version)))
        }.getOrDefault(false)
    }

    /** Delete every file whose version is not in [keep]. */
    fun prune(keep: Set<String>) {
        directory.listFiles()?.forEach { existing ->
            if (existing.name.removeSuffix(".img").removeSuffix(".tmp") !in keep) {
                existing.delete()
            }
        }
    }

    /** The decoded image, downsampled by powers of two, or null when none is cached. */
    fun load(version: String): Bitmap? {
        if (!has(version)) return null
        val path = file(version).path
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // Halves while the longest side stays at least 256. A 1000-pixel side gives sample 2 and
        // about 500 pixels. An unreadable file leaves sample at 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 256) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(path, options)
    }
}
