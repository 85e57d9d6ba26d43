package net.veldevel.policy

/**
 * **Continuity 로그**.
 *
 * 실행 중 표시와 마지막 beat 시각을 저장해, 정상 종료 없이 끝난 뒤 다시 시작될 때
 * 멈춰 있던 시간(gap)을 기록합니다.
 *
 * @param store 문자열 키-값 저장소
 * @param keep 보관할 gap 최대 개수
 */
class ContinuityLog(private val store: Store, private val keep: Int = MAX_GAPS) {
    /**
     * 시작을 기록합니다.
     *
     * @param now 현재 시각 (밀리초)
     * @return 이전 실행이 [stopped] 없이 끝났다면 마지막 beat 부터의 gap, 아니면 null
     */
    fun started(now: Long): Gap? {
        val died = store.getString(RUNNING) == "1"
        val last = store.getString(BEAT)?.toLongOrNull()
        store.putString(RUNNING, "1")
        store.putString(BEAT, "$now")
        if (died && last != null) {
            val gap = Gap(now, (now - last).coerceAtLeast(0L) / 1000)
            store.putString(GAPS, (gaps() + gap).takeLast(keep)
                .joinToString(";") { "${it.atMillis}:${it.seconds}" })
            return gap
        }
        return null
    }

    /** 마지막 생존 시각을 기록합니다. */
    fun beat(now: Long) {
        store.putString(BEAT, "$now")
    }

    /** 정상 종료를 기록합니다. */
    fun stopped() {
        store.putString(RUNNING, "0")
    }

    fun gaps(): List<Gap> = (store.getString(GAPS) ?: "").split(';').mapNotNull { entry ->
        val parts = entry.split(':')
        val at = parts.getOrNull(0)?.toLongOrNull()
        val seconds = parts.getOrNull(1)?.toLongOrNull()
        if (parts.size == 2 && at != null && seconds != null) Gap(at, seconds) else null
    }

    fun clear() {
        store.putString(GAPS, "")
    }

    /**
     * 문자열 키-값 저장소.
     */
    interface Store {
        fun getString(key: String): String?
        fun putString(key: String, value: String)
    }

    data class Gap(val atMillis: Long, val seconds: Long)


    private companion object {
        const val MAX_GAPS = 10

        const val RUNNING = "running"

        const val BEAT = "beat"

        const val GAPS = "gaps"
    }
}
