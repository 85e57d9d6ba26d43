/*
 * Runs a one-second entrance animation on a float Animatable, easing its value up to 1 with a
 * fast-out, slow-in curve.
 */
package net.veldevel.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateEntrance(entrance: Animatable<Float, AnimationVector1D>) {
    entrance.animateTo(1f, tween(durationMillis = 1000, easing = FastOutSlowInEasing))
}
