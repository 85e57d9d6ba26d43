package net.veldevel.android

import androidx.compose.animation.core.CubicBezierEasing

object Motion {
    /** Quick expo-out easing without bounce. */
    val Soft = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

    /**
     * Step in milliseconds; eight steps span 8 × 45 = 360 ms.
     */
    const val StaggerMillis = 45L
    const val StaggerLimit = 8
}
