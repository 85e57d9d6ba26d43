package net.veldevel.policy

import java.util.Base64

/**
 * Validates an organization logo carried on a policy. The check is structural: the base64
 * must decode strictly, the decoded size is capped, and the bytes must start with the magic
 * of one of the allow-listed image formats.
 */
object OrgLogo {
    /** The decoded-size ceiling (300 KiB). */
    const val MAX_BYTES = 300 * 1024

    /** A logo version: sixteen lowercase hex digits. */
    private val VERSION = Regex("[0-9a-f]{16}")

    /**
     * Null and uppercase hex are not versions.
     */
    fun isVersion(text: String?): Boolean = text != null && VERSION.matches(text)

    /**
     * The decoded bytes for `(mime, data)`, or null unless the pair is PNG, WebP or JPEG,
     * the base64 decodes strictly, and the raw image fits [MAX_BYTES].
     */
    fun decode(mime: String?, data: String?): ByteArray? {
        // Text over 614_400 characters (600 KiB) is rejected before any decoding work.
        if (data.isNullOrEmpty() || data.length > 614_400) return null
        val bytes = try {
            // The basic decoder throws IllegalArgumentException on line breaks or characters
            // outside the base64 alphabet.
            Base64.getDecoder().decode(data)
        } catch (e: IllegalArgumentException) {
            return null
        }
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) return null
        val isFormat = when (mime) {
            "image/png" -> bytes.startsWith(0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)
            "image/webp" -> bytes.size > 12 && bytes.startsWith(0x52, 0x49, 0x46, 0x46) &&
                String(bytes, 8, 4, Charsets.ISO_8859_1) == "WEBP"
            "image/jpeg" -> bytes.startsWith(0xff, 0xd8, 0xff)
            else -> false
        }
        return if (isFormat) bytes else null
    }

    private fun ByteArray.startsWith(vararg magic: Int): Boolean {
        if (size < magic.size) return false
        // Magic values are Ints from 0 to 255, and toByte makes values such as 0x89 equal the
        // signed byte stored.
        for (i in magic.indices) if (this[i] != magic[i].toByte()) return false
        return true
    }
}
