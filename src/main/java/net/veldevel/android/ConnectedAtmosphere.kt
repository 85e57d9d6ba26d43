/*
 * Draws an animated mint backdrop for the connected screen: a breathing, flattened glow near the
 * centre, two short rails at the side edges, and three drifting sparks. All motion comes from one
 * phase angle derived from progress, so progress 0 and 1 give the same frame.
 */
package net.veldevel.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

val ConnectedMint = Color(0xFF7FE3C5)

/** Декоративная атмосфера экрана в подключённом состоянии. */
fun DrawScope.drawConnectedAtmosphere(progress: Float) {
    // One full turn per unit of progress, so every sin and cos term below repeats with period 1.
    val phase = progress * 2f * PI.toFloat()
    // Eases from 0 at progress 0 up to 1 at progress 0.5 and back down; for example, progress 0.25
    // gives 0.5.
    val pulse = 0.5f - cos(phase) * 0.5f
    val center = this.center + Offset(
        sin(phase) * 8.dp.toPx(),
        -4.dp.toPx() * pulse,
    )
    // Grows by at most 10%: 132dp at pulse 0 and 145.2dp at pulse 1.
    val radius = 132.dp.toPx() * (1f + pulse * 0.10f)
    // Squashing the height to 68% around the glow centre turns the circle into a wide ellipse.
    scale(scaleX = 1f, scaleY = 0.68f, pivot = center) {
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    ConnectedMint.copy(alpha = 0.18f + pulse * 0.06f),
                    Color.Transparent,
                ),
                center = center,
                radius = radius,
            ),
            radius = radius,
            center = center,
        )
    }

    val railY = size.height * 0.51f
    val segment = 56.dp.toPx()
    // Places one 56dp segment flush against each side edge, each fading out at both ends.
    listOf(0f, size.width - segment).forEach { startX ->
        drawLine(
            brush = Brush.horizontalGradient(
                colors = listOf(Color.Transparent, ConnectedMint.copy(alpha = 0.50f), Color.Transparent),
                startX = startX,
                endX = startX + segment,
            ),
            start = Offset(startX, railY),
            end = Offset(startX + segment, railY),
            strokeWidth = 1.dp.toPx(),
        )
    }

    listOf(
        0.12f to 0.26f,
        0.90f to 0.66f,
        0.80f to 0.16f,
    ).forEachIndexed { index, (x, y) ->
        val slowPulse = 0.5f - cos(2.1f * index + phase) * 0.5f
        val riseX = sin(index + phase) * 2.dp.toPx()
        // The vertical offset runs from +3dp at slowPulse 0 to -7dp at slowPulse 1, so each spark
        // rises as it brightens.
        val sparkCenter = Offset(size.width * x + riseX, size.height * y + (3f - 10f * slowPulse).dp.toPx())
        val sparkRadius = 9.dp.toPx()
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(ConnectedMint.copy(alpha = 0.25f * slowPulse), Color.Transparent),
                center = sparkCenter,
                radius = sparkRadius,
            ),
            radius = sparkRadius,
            center = sparkCenter,
        )
        // The core dot's alpha stays between 0.25 and 0.65 while its halo fades fully to zero.
        drawCircle(
            color = Color(0xFF9AEFCF),
            radius = 1.5.dp.toPx(),
            center = sparkCenter,
            alpha = slowPulse * 0.40f + 0.25f,
        )
    }
}
