package net.veldevel.policy

import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID

/**
 * Shadowsocks-2022 options: one [serverKey] shared by all the servers, with an optional
 * plugin. Where a server's uuid belongs the password `"<serverKey>:<Base64 uuid>"` goes
 * instead. [METHOD] is fixed.
 *
 * [serverKey] and [pluginOpts] are kept out of [toString].
 */
class ShadowsocksOptions(val serverKey: String, val plugin: String? = null, val pluginOpts: String? = null) {

    /** The per-entry password — derived, never stored. */
    fun password(uuid: UUID): String {
        // The 16 raw uuid bytes, std-padded base64, appended to the shared key.
        val raw = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
        return "$serverKey:${Base64.getEncoder().encodeToString(raw)}"
    }

    override fun toString() = "ShadowsocksOptions(redacted)"

    companion object {
        const val METHOD = "2022-blake3-aes-128-gcm"
        val PLUGIN_PATTERN = Regex("")
    }
}
