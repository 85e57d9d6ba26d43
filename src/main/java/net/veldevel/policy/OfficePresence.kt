/*
 * Parses a policy's presence section into gates and lease timing, yielding null unless presence is
 * marked required. parse reads the JSON, keeps at most ten gates whose address passes isLocal and
 * whose port is valid, then clamps the lease and renewal intervals. isLocal turns an IPv4 or IPv6
 * literal into bytes and compares its leading bits against each LOCAL range.
 */
package net.veldevel.policy

import java.net.InetAddress
import org.json.JSONObject

/** Gates and lease timing read from a policy's presence section. */
data class OfficePresence(
    val gates: List<OfficeGate>,
    /** The lease length, at least 60 seconds. */
    val leaseSeconds: Int,
    /** Seconds between renewals; at least 20 and below the lease. */
    val renewSeconds: Int,
) {
    companion object {
        /** RFC1918 / ULA / link-local only; anything else is dropped. */
        private val LOCAL = listOf(
            "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16",
            "fc00::/7",
        )
        private val IPV4 = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")
        /**
         * With the colon check below, this limits getByName to IPv6 literals, so no host name is
         * looked up.
         */
        private val IPV6 = Regex("^[0-9A-Fa-f:]+$")

        /** Accepts the whole policy JSON or just its `presence` sub-object. Null when the
         *  policy does not require presence. */
        fun parse(text: String?): OfficePresence? {
            if (text.isNullOrBlank()) return null
            val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
            val node = root.optJSONObject("presence") ?: root
            if (!node.optBoolean("required", false)) return null
            val arr = node.optJSONArray("gates")
            // Filtering comes before take(10), so up to ten valid gates survive.
            val gates = (0 until (arr?.length() ?: 0))
                .mapNotNull { arr?.optJSONObject(it) }
                .map { OfficeGate(it.optString("address"), it.optInt("port", 0)) }
                .filter { isLocal(it.address) && it.port in 1..65535 }
                .take(10)
            val lease = node.optInt("leaseSeconds", 600).coerceAtLeast(60)
            // Example: lease 600 gives default renew 200; a renew of 700 or 10 is replaced by 200.
            // Lease 30 becomes 60, so renew becomes 20.
            val renew = node.optInt("renewSeconds", lease / 3).let { r ->
                if (r < 20 || r >= lease) maxOf(20, lease / 3) else r
            }
            return OfficePresence(gates, lease, renew)
        }

        fun isLocal(address: String): Boolean {
            val m = IPV4.matchEntire(address)
            val addr: ByteArray = if (m != null) {
                val octets = m.groupValues.drop(1).map { it.toInt() }
                // The regex admits up to three digits, such as 999, so octets above 255 are
                // rejected here.
                if (octets.any { it > 255 }) return false
                octets.map { it.toByte() }.toByteArray()
            } else {
                if (':' !in address || !IPV6.matches(address)) return false
                runCatching { InetAddress.getByName(address).address }.getOrNull() ?: return false
            }
            return LOCAL.any { cidr ->
                val (net, prefix) = cidr.split('/')
                val netAddr = InetAddress.getByName(net).address
                // An IPv4 address is never compared against the IPv6 range, or the reverse.
                if (netAddr.size != addr.size) return@any false
                val bits = prefix.toInt()
                var i = 0
                var ok = true
                // Compares only the first prefix bits: for 172.16/12, 172.31.x.x matches, while
                // 172.32.x.x differs within those bits.
                while (i < bits) {
                    val byte = i / 8
                    val mask = 1 shl (7 - i % 8)
                    if ((netAddr[byte].toInt() and mask) != (addr[byte].toInt() and mask)) {
                        ok = false; break
                    }
                    i++
                }
                ok
            }
        }
    }
}
