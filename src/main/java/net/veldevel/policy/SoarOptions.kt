package net.veldevel.policy

import java.util.Base64

/**
 * Soar options shared by every server in the list: the public key ([publicKeyHex]),
 * the resolver set ([resolvers]) and an optional [country]. The key and resolvers are
 * kept out of [toString].
 */
class SoarOptions(val publicKeyHex: String, val resolvers: List<String>, val country: String?) {

    /** Keep the key and resolvers out of logs. */
    override fun toString() = "SoarOptions(redacted)"

    /** Standard base64 of the raw key this carries as hex. */
    fun serverKey(): String {
        return Base64.getEncoder()
            .encodeToString(publicKeyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
    }

    companion object {
        const val MAX_RESOLVERS = 16
        val KEY = Regex("")
        val COUNTRY = Regex("")
    }
}
