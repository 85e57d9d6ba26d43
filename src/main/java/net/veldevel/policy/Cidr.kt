package net.veldevel.policy

import java.net.InetAddress
import java.net.UnknownHostException

/**
 * IP 주소 블록 (CIDR).
 */
class Cidr private constructor(private val address: ByteArray, val prefix: Int) {
    /**
     * [ip]가 이 블록의 범위에 속하는지 판정합니다.
     * 숫자 주소로 파싱할 수 없으면 false 입니다.
     */
    fun contains(ip: String): Boolean {
        val other = runCatching {
            numericAddress(ip)
        }.getOrNull()

        if (other == null) {
            return false
        }
        if (other.size != address.size) {
            return false
        }

        // prefix 비트만 비교
        for (i in 0 until prefix) {
            // 비트 i 에 해당하는 마스크
            val mask = 0b10000000.ushr(i % 8)

            val current = address[i / 8].toInt() and mask
            val targetBits = other[i / 8].toInt() and mask

            if (current != targetBits) {
                return false
            }
        }
        return true
    }

    override fun toString(): String =
        "${InetAddress.getByAddress(address).hostAddress}/$prefix"

    override fun equals(other: Any?) = other is Cidr && other.prefix == prefix && other.address.contentEquals(address)

    override fun hashCode() = 31 * address.contentHashCode() + prefix

    companion object {

        /**
         * [text]를 파싱합니다. prefix 가 없으면 주소 전체 길이를 씁니다.
         * 형식이 맞지 않으면 `IllegalArgumentException` 을 던집니다.
         */
        fun parse(text: String): Cidr {
            val parts = text.trim().split('/')
            require(parts.size in 1..2)
            val raw = numericAddress(parts[0])
            val p = if (parts.size == 2) parts[1].toInt() else raw.size * 8
            require(p in 0..raw.size * 8)
            val bytes = raw.copyOf()
            // prefix 뒤의 호스트 비트를 0으로
            for (i in p until bytes.size * 8) {
                val byteIndex = i / 8
                val mask = (1 shl (7 - i % 8)).inv()
                val pad = bytes[byteIndex].toInt() and mask
                bytes[byteIndex] = pad.toByte()
            }
            return Cidr(bytes, p)
        }

        /**
         * 숫자 주소 문자열을 바이트 배열로 변환합니다.
         * `:` 가 있으면 IPv6(16 바이트), 아니면 IPv4(4 바이트, 각 0..255)로 봅니다.
         * 형식이 맞지 않으면 `IllegalArgumentException` 을 던집니다.
         */
        private fun numericAddress(text: String): ByteArray {
            if (':' in text) {
                require(Regex("[0-9a-fA-F:.]{2,45}").matches(text))
                val address = try {
                    InetAddress.getByName(text).address
                } catch (e: UnknownHostException) {
                    throw IllegalArgumentException(text, e)
                }
                require(address.size == 16)
                return address
            }


            val octets = text.split('.')
            require(
                octets.size == 4 && octets.all { it.matches(Regex("[0-9]{1,3}")) && it.toInt() in 0..255 })
            return octets.map { it.toInt().toByte() }.toByteArray()
        }
    }
}
