/*
 * Fades an item in after a delay that grows with its index, so a list's items appear one after
 * another.
 */
package net.veldevel.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

import kotlinx.coroutines.delay

internal suspend fun delayedFadeIn(index: Int, fade: Animatable<Float, AnimationVector1D>) {
    // Index 0 waits 420 ms; index 2 waits 800 ms.
    delay(420L + index * 190L)
    fade.animateTo(1f, tween(durationMillis = 480, easing = FastOutSlowInEasing))
}
