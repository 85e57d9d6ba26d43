package net.veldevel.policy

import java.net.InetAddress

/**
 * VPN 으로 잡을 CIDR 라우트 목록.
 */
object CaptureRoutes {

    /**
     * 우회 대상 LAN 블록 목록 (주소와 prefix 를 담은 문자열).
     */
    val LAN: List<String> = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )

    /**
     * 전체 주소(`/0`) 블록을 라우트 목록으로 내보냅니다.
     * [bypassLan]이 true 면 [LAN] 블록을 잘라낸 조각들을 내보냅니다.
     */
    fun of(bypassLan: Boolean): List<Pair<String, Int>> {
        val everything = listOf(
            Block(ByteArray(4), 0),
            Block(ByteArray(16), 0)
        )

        if (!bypassLan) {
            return everything.map { it.pair() }
        }

        val excluded = LAN.map { Block.parse(it) }

        val defaultGateways = listOf(
            "",
            ""
        ).map { Block.parse(it) }

        return everything.flatMap { claim(defaultGateways, excluded, it) }.map { it.pair() }
    }

    /**
     * [block] 중 VPN 으로 잡을 조각들을 구합니다.
     */
    private fun claim(
        defaultGateways: List<Block>, excluded: List<Block>, block: Block,
    ): List<Block> {
        // 1. defaultGateways 에 포함되면 그대로 유지
        if (defaultGateways.any { it.contains(block) }) {
            return listOf(block)
        }

        // 2. LAN 에 완전히 포함되고 defaultGateways 와 겹치지 않으면 제외
        if (excluded.any { it.contains(block) } && defaultGateways.none { it.overlaps(block) }) {
            return emptyList()
        }

        // 3. LAN 과 겹치는 블록 찾기
        val blocker = excluded.firstOrNull { it.overlaps(block) }

        return if (blocker == null) {
            listOf(block)
        } else {
            // 4. 일부만 겹치면 반으로 나눠 다시 판정
            block.halves().flatMap { claim(defaultGateways, excluded, it) }
        }
    }


    /**
     * prefix 뒤의 호스트 비트가 0으로 정규화된 주소 블록.
     */
    private class Block(val address: ByteArray, val prefix: Int) {

        private fun bit(i: Int): Int {
            val b = address[i / 8].toInt()
            return (b shr (7 - i % 8)) and 1
        }

        fun contains(other: Block): Boolean {
            // 서로 다른 IP 버전(v4<->v6) 간의 포함 관계는 성립하지 않음
            if (address.size != other.address.size) return false

            // this(상위 블록)의 prefix가 other(하위 블록)보다 길면 포함 불가
            if (prefix > other.prefix) return false

            // 상위 블록(this)의 prefix 길이만큼의 비트만 비교
            for (i in 0 until prefix) {
                if (bit(i) != other.bit(i)) return false
            }

            return true
        }

        /**
         * 두 블록 중 하나가 다른 하나를 포함하면 겹친다고 판정합니다.
         */
        fun overlaps(other: Block): Boolean =
            // 내 블록이 상대 블록을 품고 있거나, 상대 블록이 내 블록을 품고 있는 경우
            contains(other) || other.contains(this)

        /**
         * 블록을 prefix 가 1 긴 하위 블록 2개로 분할합니다.
         *
         * - 조각 1: 기존 바이트 배열을 그대로 참조 ((n+1) 번째 비트가 0)
         * - 조각 2: 바이트를 복사한 뒤 (n+1) 번째 비트를 1로 설정
         * - 예: `192.168.0.0/16` → `192.168.0.0/17`, `192.168.128.0/17`
         */
        fun halves(): List<Block> {
            // 1조각
            val low = Block(address, prefix + 1)
            // 2조각
            val newAddress = address.copyOf()

            val bitIndex = prefix
            val byteIndex = bitIndex / 8

            // prefix 위치의 비트를 1로 설정
            val mask = 128 shr (prefix % 8)
            newAddress[byteIndex] = (newAddress[byteIndex].toInt() or mask).toByte()

            val high = Block(newAddress, prefix + 1)

            return listOf(low, high)
        }

        fun pair(): Pair<String, Int> =
            InetAddress.getByAddress(address).hostAddress!! to prefix


        companion object {
            /**
             * [text]를 주소와 prefix 로 나눠 파싱하고, prefix 뒤의 호스트 비트를 0으로 만듭니다.
             */
            fun parse(text: String): Block {
                val parts = text.split('/')
                val maskedAddr = InetAddress.getByName(parts[0]).address
                val prefix = parts[1].toInt()

                val totalBits = maskedAddr.size * 8
                for (bitIndex in prefix until totalBits) {
                    val byteIndex = bitIndex / 8
                    val mask = 128 shr (bitIndex % 8)
                    val b = maskedAddr[byteIndex].toInt() and mask.inv()
                    maskedAddr[byteIndex] = b.toByte()
                }

                return Block(maskedAddr, prefix)
            }
        }
    }
}
