package net.veldevel.policy

object RegionFlag {
    fun decode(address: String): ByteArray? {
        // Only reasonably small image data URIs are accepted.
        if (address.length > 90_000 || !address.startsWith("data:image/")) return null

        val foot = address.removePrefix("data:").split(";base64,", limit = 2)
        if (foot.size != 2) return null
        val logo = OrgLogo.decode(foot[0], foot[1]) ?: return null
        return logo.takeIf { it.size <= 65_536 }
    }
}
