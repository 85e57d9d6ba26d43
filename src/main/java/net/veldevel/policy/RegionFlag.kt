/*
 * Turns a small base64 image data URI into bytes, rejecting oversized URIs and decoded results.
 */
package net.veldevel.policy

object RegionFlag {
    fun decode(address: String): ByteArray? {
        // Only reasonably small image data URIs are accepted.
        if (address.length > 90_000 || !address.startsWith("data:image/")) return null

        // E.g. "data:image/png;base64,xyz" gives ["image/png", "xyz"].
        val parts = address.removePrefix("data:").split(";base64,", limit = 2)
        if (parts.size != 2) return null
        val logo = OrgLogo.decode(parts[0], parts[1]) ?: return null
        return logo.takeIf { it.size <= 65_536 }
    }
}
