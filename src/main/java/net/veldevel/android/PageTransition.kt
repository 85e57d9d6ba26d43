/*
 * Animates a full-size container between pages of any type. The slide direction comes from
 * comparing the depth the caller assigns to the incoming page with that of the outgoing page. The
 * transition spec is built once per depth function and layout direction and passed to
 * AnimatedContent, which calls content for each page while it is shown.
 */
package net.veldevel.android

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

@Composable
fun <T> PageTransition(
    page: T,
    depth: (T) -> Int,
    content: @Composable (T) -> Unit
) {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val sign = if (rtl) -1 else 1

    // Remembered per depth function and layout direction.
    val transform = remember<AnimatedContentTransitionScope<T>.() -> ContentTransform>(sign, depth) {
        {
            // Easing curve shared by both slides; the fades keep the default easing.
            val spring = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
            // Going deeper slides in from the end side; going back reverses
            // the motion. The sign flips it for right-to-left layouts.
            val vertical = if (depth(targetState) >= depth(initialState)) 1 else -1
            // Example: in a 700 px wide left-to-right container going deeper, push is 1, so the
            // new page starts 100 px (700 / 7) toward the end and the old page leaves by 58 px
            // (integer -700 / 12) toward the start; equal depths count as going deeper.
            val push = vertical * sign
            ((slideInHorizontally(tween(340, easing = spring)) { size -> size * push / 7 } +
                fadeIn(tween(260, delayMillis = 40)))
                .togetherWith(
                    slideOutHorizontally(tween(260, easing = spring)) { size -> -size * push / 12 } +
                        fadeOut(tween(180))
                ))
                .using(null)
        }
    }

    // clipToBounds stops the sliding pages from drawing outside the container, and using(null)
    // above leaves size changes unanimated.
    AnimatedContent(
        targetState = page,
        modifier = Modifier.fillMaxSize().clipToBounds(),
        transitionSpec = transform,
        label = "menuPage"
    ) { visiblePage ->
        // Each page fills the container.
        Box(Modifier.fillMaxSize()) { content(visiblePage) }
    }
}
