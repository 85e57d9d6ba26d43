/*
 * Paints a signal-strength glyph on a Canvas sized by a 24-unit grid. The integer level is tweened
 * to a float, and the base dot and three concentric arcs (steps 1 to 4) each blend from a faded
 * tint to the full tint as that float passes their step. An optional diagonal slash is drawn over
 * them in the full tint.
 */
package net.veldevel.android

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A painted signal-strength glyph that tweens bar-by-bar as the value changes.
 *
 * Three nested arcs plus a base dot, each filled in as the animated level
 * climbs past it. When [crossed] is set, a diagonal slash is drawn over it.
 */
@Composable
fun SignalIcon(
    level: Int,
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
    crossed: Boolean = false,
) {
    // Tweening gives fractional levels between integers, so moving from 1 to 4 lights the arcs one
    // after another over 520 ms rather than all at once.
    val lit by animateFloatAsState(
        targetValue = level.toFloat(),
        animationSpec = tween(520, easing = Motion.soft),
        label = "signal",
    )
    Canvas(modifier.size(size)) {
        val u = this.size.minDimension / 24f // grid is 24; scale everything off it
        val stroke = 2.2f * u
        val off = tint.copy(alpha = 0.26f)

        fun DrawScope.ring(radius: Float, step: Int) {
            val r = radius * u
            // Blend fraction is lit minus step plus one, clamped: with lit 2.5, step 2 gives 1
            // (full), step 3 gives 0.5 (half) and step 4 gives 0 (faded).
            val color = lerp(off, tint, (lit - step + 1).coerceIn(0f, 1f))
            // Angles start at three o'clock and run clockwise, so -135° sweeping 90° covers the
            // top quarter, centred over the dot at grid point (12, 19.6).
            drawArc(
                color = color,
                startAngle = -135f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = Offset(12f * u - r, 19.6f * u - r),
                size = Size(2 * r, 2 * r),
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
        ring(15.5f, 4)
        ring(10.6f, 3)
        ring(5.7f, 2)
        // The dot is step 1, so it fills as lit rises from 0 to 1.
        drawCircle(
            color = lerp(off, tint, (lit - 1 + 1).coerceIn(0f, 1f)),
            radius = 1.6f * u,
            center = Offset(12f * u, 19.6f * u),
        )

        // The slash runs corner to corner, from grid point (4, 4) to (20, 20), with the arcs'
        // stroke width.
        if (crossed) {
            drawLine(
                color = tint,
                start = Offset(4f * u, 4f * u),
                end = Offset(20f * u, 20f * u),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
