package net.veldevel.policy

/**
 * 단일 앱에 대한 기본 경로 설정.
 */
data class AppRule(
    val packageName: String,
    val route: Route,
    /**
     * 민감한 앱 여부.
     */
    val sensitive: Boolean = false,
)
