package net.veldevel.policy

/**
 * **DNS 엔진 설정 데이터**.
 *
 * toString()은 키가 드러나지 않도록 내용을 가립니다.
 *
 * @property kind 엔진 종류 ([MASTER] / [COTTEN])
 * @property keyHex hex 문자열 키
 */
class DnsEngineOptions(
    val kind: String,
    val keyHex: String,
    val resolvers: List<String>,
    val method: Int,
) {

    override fun toString(): String = "DnsEngineOptions(redacted)"

    companion object {
        const val MASTER = "master"

        const val COTTEN = "cotten"

        /** 리졸버 최대 개수 */
        const val MAX_RESOLVERS = 16

        /** 키 형식 검사용 정규식 */
        val KEY = Regex("")
    }
}
