/*
 * Looks up the two-letter country code for an IP address string in a binary table that is
 * decompressed in full from a gzipped asset. find parses the string into 4 or 16 bytes, chooses
 * the IPv4 or IPv6 section, and binary-searches its start addresses, which must be sorted.
 */
package net.veldevel.android.location

import android.content.Context
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream

class IpCountryIndex(private val bytes: ByteArray) {
    private val index = ByteBuffer.wrap(bytes)

    fun find(ip: String?): String? {
        ip ?: return null
        val target = ip.removeSurrounding("[", "]").let {
            if (':' in it && IPV6_LITERAL.matches(it)) {
                runCatching {
                    InetAddress.getByName(it).address
                }.getOrNull()
            } else {
                it.split('.').let {
                    if (it.size == 4 && it.all {
                            IPV4_OCTET.matches(it) && it.toInt() <= 255
                        }) {
                        it.map(String::toInt).map(Int::toByte).toByteArray()
                    } else {
                        null
                    }
                }
            }
        } ?: return null
        val octets = target.size
        // The IPv4 table starts at 0; the IPv6 table follows it (each IPv4 entry is 4 address bytes + 2 country bytes)
        val mappingOffset = if (octets == 4) 0 else 6 * index.getInt(0) + 4
        val mappingCount = index.getInt(mappingOffset)
        var lowerBound = 0
        var upperBound = mappingCount
        // Find the last entry whose start address is not greater than the target
        while (lowerBound < upperBound) {
            val middle = (lowerBound + upperBound) ushr 1
            // Each section has a 4-byte count, then entries that are the address bytes plus 2
            // country bytes. IPv4 entry 3 therefore starts at 4 + 6*3 = 22.
            val byteOffset = mappingOffset + 4 + (octets + 2) * middle
            // Bytes are compared as unsigned values. An exact match counts as not greater, so the
            // search moves right.
            when (val diffIndex = target.indices.firstOrNull { target[it] != bytes[it + byteOffset] }) {
                null -> lowerBound = middle + 1
                else -> if (target[diffIndex].toUByte() < bytes[diffIndex + byteOffset].toUByte()) {
                    upperBound = middle
                } else {
                    lowerBound = middle + 1
                }
            }
        }
        // Zero means the target sorts before the first start address.
        if (lowerBound == 0) return null
        val indexIntoMappingList = lowerBound - 1
        // Entries tagged "ZZ" give null, the same as a miss.
        return String(
            bytes, mappingOffset + 4 + (octets + 2) * indexIntoMappingList + octets, 2, Charsets.US_ASCII
        ).takeIf { it != "ZZ" }
    }

    companion object {
        private val IPV6_LITERAL = Regex("[0-9a-fA-F:.]{2,45}")
        private val IPV4_OCTET = Regex("[0-9]{1,3}")

        fun read(context: Context): IpCountryIndex {
            return GZIPInputStream(context.assets.open("location/ip-country.bin.gzip"))
                .use { IpCountryIndex(it.readBytes()) }
        }
    }
}
