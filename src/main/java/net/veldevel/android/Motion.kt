package net.veldevel.android

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

object Motion {
    /** Quick expo-out easing without bounce. */
    val soft = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

    /**
     * Step in milliseconds; eight steps span 8 × 45 = 360 ms.
     */
    const val StaggerMillis = 45L
    const val StaggerLimit = 8
}

// Global switch: false when the system animator duration scale is 0; follows changes to that setting.
@Composable
fun rememberMotionEnabled(): Boolean {
    val context = LocalContext.current
    val resolver = context.contentResolver

    fun enabled() = Settings.Global.getFloat(
        resolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) > 0f

    // Keyed on the resolver, so the initial value is read once per resolver rather than on every
    // recomposition.
    val state = remember(resolver) { mutableStateOf(enabled()) }

    DisposableEffect(resolver) {
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                state.value = enabled()
            }
        }
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        // Read the setting again after registering, so a change made between the first read and
        // the registration is not missed.
        state.value = enabled()
        onDispose { resolver.unregisterContentObserver(observer) }
    }

    return state.value
}

// Soft entrance animation: rise 28dp while fading in. The first 8 items are staggered by 45ms each,
// and later items appear directly.
fun Modifier.entrance(index: Int): Modifier = composed {
    val enabled = rememberMotionEnabled()
    val staggered = enabled && index < Motion.StaggerLimit
    // The start value is fixed at first composition. When motion is off, or the index is 8 or
    // more, it starts at 1, so the effect below skips the animation.
    val progress = remember { Animatable(if (staggered) 0f else 1f) }
    LaunchedEffect(Unit) {
        if (progress.value < 1f) {
            // For example, index 3 waits 135ms. A negative index passes the index < 8 check, so
            // the coercion makes its delay 0.
            delay(index.coerceAtLeast(0) * Motion.StaggerMillis)
            progress.animateTo(1f, tween(420, easing = Motion.soft))
        }
    }
    graphicsLayer {
        val p = progress.value
        alpha = p
        translationY = (1f - p) * 28.dp.toPx()
    }
}

// Give pressed controls a restrained tactile response: scale down when pressed and bounce back on release.
fun Modifier.pressScale(source: InteractionSource, pressed: Float = 0.97f): Modifier = composed {
    val isPressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (isPressed) pressed else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "pressScale",
    )
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

// Elastic pop: 1.0 -> 1.45 -> 1.0.
// The initial composition does not trigger an animation; it only responds when trigger changes to true.
@Composable
fun rememberPop(trigger: Boolean): Float {
    val scale = remember { Animatable(1f) }
    val first = remember { mutableStateOf(true) }
    val enabled = rememberMotionEnabled()
    LaunchedEffect(trigger) {
        // The first run of the effect is consumed here, so an initial trigger of true does not
        // pop.
        if (first.value) {
            first.value = false
            return@LaunchedEffect
        }
        if (!trigger || !enabled) return@LaunchedEffect
        scale.animateTo(1.45f, tween(110, easing = Motion.soft))
        scale.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow))
    }
    return scale.value
}

// Progress value that animates from 0 to the target value once after entrance.
@Composable
fun animatedProgress(target: Float, millis: Int = 900): Float {
    val enabled = rememberMotionEnabled()
    // With motion off, this starts true, so the value begins at the target and does not animate.
    val started = remember { mutableStateOf(!enabled) }
    // This flips only after the first composition, so the value animates from 0 to the target.
    LaunchedEffect(Unit) { started.value = true }
    val value by animateFloatAsState(
        targetValue = if (started.value) target else 0f,
        animationSpec = tween(millis, easing = Motion.soft),
        label = "progress",
    )
    return value
}

// A highlight sweep across a card: plays once shortly after entrance, finishes in 900ms, then remains still.
// The sweep band is a diagonal gradient moving left to right.
fun Modifier.sweepOnce(delayMillis: Long = 500L, color: Color = Color.White): Modifier =
    sweep(delayMillis = delayMillis, repeatEveryMillis = null, color = color)

// Repeated sweep: a new sweep starts every periodMillis (10 seconds by default).
fun Modifier.sweepEvery(
    periodMillis: Long = 10_000L,
    delayMillis: Long = 500L,
    color: Color = Color.White,
): Modifier =
    sweep(delayMillis = delayMillis, repeatEveryMillis = periodMillis, color = color)

private fun Modifier.sweep(delayMillis: Long, repeatEveryMillis: Long?, color: Color): Modifier = composed {
    val enabled = rememberMotionEnabled()
    // Progress runs from the left edge -0.4 to the right edge 1.4; values outside this range are not drawn.
    val progress = remember { Animatable(if (enabled) -0.4f else 2f) }
    LaunchedEffect(enabled) {
        if (!enabled) {
            progress.snapTo(2f)
            return@LaunchedEffect
        }
        // Only a value below 0 plays the initial sweep. A relaunch after a finished sweep goes
        // straight to the repeat loop.
        if (progress.value < 0f) {
            delay(delayMillis)
            progress.animateTo(1.4f, tween(900, easing = Motion.soft))
        }
        while (true) {
            val period = repeatEveryMillis ?: break
            // The wait subtracts the 900ms sweep, so sweeps start one period apart. For example,
            // the default 10,000 waits 9,100.
            delay(period - 900)
            progress.snapTo(-0.4f)
            progress.animateTo(1.4f, tween(900, easing = Motion.soft))
        }
    }
    drawWithContent {
        drawContent()
        val p = progress.value
        if (p in -0.4f..1.4f) {
            // For example, width 300 at p = 0.5 puts the center at 150.
            val center = size.width * p
            val band = size.height // Band width, equal to the content height.
            // The gradient runs from (center - band, 0) to (center + band, band), which makes the
            // band diagonal.
            val brush = Brush.linearGradient(
                colors = listOf(Color.Transparent, color.copy(alpha = 0.38f), Color.Transparent),
                start = Offset(center - band, 0f),
                end = Offset(center + band, band),
            )
            drawRect(brush)
        }
    }
}
