package net.veldevel.policy

/**
 * 앱별 트래픽 근거 판정.
 *
 * 정상 상태에서 byte 카운터가 64KiB 이상 증가했을 때만 유지할 수 있습니다.
 */
object ApplicationTrafficEvidence {
    fun canRetain(healthy: Boolean, before: Long, after: Long): Boolean =
        healthy && before >= 0 && after >= before && after - before >= 64L * 1024
}
