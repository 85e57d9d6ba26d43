/*
 * Animates a stone mark that cracks and splits apart while the tunnel is starting, and floats
 * under a soft glow once it is connected. ConnectingStone runs one Animatable from 0 to 1 in a
 * repeating loop, but only while the lifecycle is resumed, and hands StoneArtwork two lambdas that
 * read it at draw time. StoneArtwork passes the breaking value through stoneFrame, which turns it
 * into crack lengths, the poses of two halves taken from keyframe tracks, and the spread, fall,
 * alpha and scale of the debris. Everything is drawn in a 100-unit square scaled onto the canvas.
 * A null breaking value draws the whole mark instead, and stoneMotionEnabled turns motion off when
 * the system animator scale is zero.
 */
package net.veldevel.android

import android.content.ContentResolver
import android.content.res.Configuration
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import net.veldevel.android.vpn.TunnelPhase

/** Length of one breaking loop: 4.6s, with the curve timings normalized to 0..100. */
const val StoneCycleMillis = 4600

/** The stone that cracks while the tunnel starts and breathes once it is connected. */
@Composable
fun ConnectingStone(phase: TunnelPhase, modifier: Modifier = Modifier, motionEnabled: Boolean = stoneMotionEnabled()) {
    // A single clock serves both phases. Its loop length is chosen when the effect starts:
    // StoneCycleMillis while starting, 7 seconds while connected.
    val cycle = remember { Animatable(0f) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val inspection = LocalInspectionMode.current
    // When motion is off, STARTING leaves this false, so breakingProgress is null and the unbroken
    // mark is drawn.
    val animateConnecting = phase == TunnelPhase.STARTING && motionEnabled
    val glowOnly = phase == TunnelPhase.CONNECTED
    // The clock only loops while the screen is resumed; previews never start it.
    LaunchedEffect(phase, motionEnabled, lifecycle, inspection) {
        // Other phases, motion turned off, and previews leave the clock at its last value.
        if ((animateConnecting || (glowOnly && motionEnabled)) && !inspection) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Each resume restarts the loop from the beginning instead of continuing from
                // where it paused.
                cycle.snapTo(0f)
                cycle.animateTo(
                    1f,
                    infiniteRepeatable(
                        tween(if (glowOnly) 7_000 else StoneCycleMillis, easing = LinearEasing),
                        RepeatMode.Restart,
                    ),
                )
            }
        }
    }
    // The lambdas read cycle.value only when the Canvas draws. Each animation frame therefore
    // redraws without recomposing ConnectingStone.
    val breakingProgress: () -> Float? = remember(animateConnecting, inspection, cycle) {
        // Previews hold the stone at a fixed point of the loop, after the first cracks.
        { if (animateConnecting) if (inspection) 0.425f else cycle.value else null }
    }
    // A connected stone with motion off, or shown in a preview, is held at t = 0, where the
    // levitation offset in StoneArtwork is zero.
    val connectedProgress: () -> Float? = remember(glowOnly, motionEnabled, inspection, cycle) {
        {
            when {
                !glowOnly        -> null
                !motionEnabled   -> 0f
                inspection       -> 0f
                else             -> cycle.value
            }
        }
    }
    StoneArtwork(breakingProgress, modifier, connectedProgress)
}

/**
 * Both curves overshoot early and settle gently. They ease the halves flying apart and the chips
 * scattering.
 */
private val SplitEase = CubicBezierEasing(.16f, 1f, .3f, 1f)
private val DebrisEase = CubicBezierEasing(.12f, .65f, .3f, 1f)

/**
 * Gives the fraction of the way p has moved from a to b, clamped to 0..1. For example, ramp(25,
 * 10, 22) = 1 and ramp(16, 10, 22) = 0.5.
 */
private fun ramp(p: Float, a: Float, b: Float) = ((p - a) / (b - a)).coerceIn(0f, 1f)

private fun mix(a: Float, b: Float, f: Float) = a + (b - a) * f

/**
 * Keyframes for the left half, with times in percent of the loop. Up to 43 the half rests, around
 * 46 and 57 it shudders, from 57 to 85 it flies off up-left and rotates, and it is invisible at 85
 * and 86. Because both of those keyframes have alpha 0, the jump back to rest happens while the
 * half cannot be seen. From 86 to 96 it fades toward the alpha of the 96 keyframe.
 */
private val LeftTrack = listOf(
    StonePiece(0f),
    StonePiece(43f),
    StonePiece(46f, -.5f, .3f, -.6f),
    StonePiece(49f),
    StonePiece(54f),
    StonePiece(57f, -1f, .5f, -1f),
    StonePiece(67f, -10f, 3f, -14f),
    StonePiece(76f, -12f, 6f, -17f),
    StonePiece(85f, -14f, 9f, -19f, .0f),
    StonePiece(86f, alpha = .0f),
    StonePiece(96f),
    StonePiece(100f),
)
/**
 * Mirrors LeftTrack with the opposite shudder, so the right half drifts right and rotates
 * clockwise while the left half turns the other way.
 */
private val RightTrack = listOf(
    StonePiece(0f),
    StonePiece(43f),
    StonePiece(46f, .5f, -.3f, .6f),
    StonePiece(49f),
    StonePiece(54f),
    StonePiece(57f, 1f, -.5f, 1f),
    StonePiece(67f, 12f, -2f, 16f),
    StonePiece(76f, 14f, 1f, 20f),
    StonePiece(85f, 16f, 4f, 23f, .0f),
    StonePiece(86f, alpha = .0f),
    StonePiece(96f),
    StonePiece(100f),
)

/**
 * Each chip is matched by its index to paths.chips in StoneArtwork, so that list needs an entry
 * for every chip. The first two values scale with the scatter, the third is the drop that the fall
 * blends toward, and the fourth is the spin at full scatter.
 */
private val Chips = listOf(
    StoneChip(-33f, -24f, -10f, -210f),
    StoneChip(36f, -19f, -1f, 240f, Color(0xFF6D97E4)),
    StoneChip(-24f, 18f, 32f, 170f),
    StoneChip(29f, 21f, 38f, -185f, Color(0xFF456CBA)),
    StoneChip(5f, -34f, -20f, 290f),
    StoneChip(-39f, 1f, 16f, -270f, Color(0xFF6D97E4)),
    StoneChip(43f, 4f, 21f, 320f),
)

private fun pieceAt(track: List<StonePiece>, p: Float): StonePiece {
    // Picks the first keyframe at or after p and interpolates from the one before it. When p is 0,
    // indexOfFirst returns 0, the coercion lifts it to 1, and the result is the pose of keyframe
    // 0.
    val to = track.indexOfFirst { it.at >= p }.coerceAtLeast(1)
    val from = track[to - 1]
    val next = track[to]
    val raw = ramp(p, from.at, next.at)
    // Only the segment that starts at keyframe 57, the split itself, is eased. Every other segment
    // is linear. For example, at p = 62 the left half is eased about halfway from the pose at 57
    // to the pose at 67.
    val f = if (from.at == 57f) SplitEase.transform(raw) else raw
    return StonePiece(
        p,
        mix(from.x, next.x, f),
        mix(from.y, next.y, f),
        mix(from.angle, next.angle, f),
        mix(from.alpha, next.alpha, f),
    )
}

/** Maps a loop progress (wrapped to 0..1) to the stone's pose at that moment. */
fun stoneFrame(progress: Float): StoneFrame {
    // Negative input is clamped and values above one wrap, so 1.25 gives p = 25 and exactly 1
    // gives 0. At p = 25 the crack is 0.22, because only the first of its three stages is
    // complete.
    val p = progress.coerceAtLeast(0f) % 1f * 100f
    // The three stage weights add up to 1, so the seam is fully drawn from p = 54 onward.
    val crack = ramp(p, 10f, 22f) * .22f + ramp(p, 28f, 38f) * .35f + ramp(p, 43f, 54f) * .43f
    val branch = ramp(p, 30f, 38f) * .3f + ramp(p, 38f, 51f) * .7f
    val scatter = DebrisEase.transform(ramp(p, 58f, 71f))
    val fall = ramp(p, 71f, 84f)
    // Passed by position. The third value fades from 1 to 0 over 57..60. The eighth is 1 from 58
    // until the fall begins, then falls with it. The ninth grows from 0.4 to 1 over 56..58, then
    // shrinks toward 0.8 with the scatter and to 0.3 with the fall. At p = 77.5 the fall is 0.5,
    // so these give 0.5 and 0.55.
    return StoneFrame(
        crack,
        branch,
        1f - ramp(p, 57f, 60f),
        pieceAt(LeftTrack, p),
        pieceAt(RightTrack, p),
        scatter,
        fall,
        ramp(p, 56f, 58f) * (1f - fall),
        if (p < 58f) mix(.4f, 1f, ramp(p, 56f, 58f)) else mix(mix(1f, .8f, scatter), .3f, fall),
    )
}

/** Draws the stone: breaking while [progress] has a value, the connected glow while [connectedProgress] has one. */
@Composable
fun StoneArtwork(progress: () -> Float?, modifier: Modifier = Modifier, connectedProgress: () -> Float? = { null }) {
    val paths = remember { StonePaths() }
    // The artwork is 240×174 dp, and the stone sits in a 150 dp square centred inside it.
    Canvas(modifier.size(240.dp, 174.dp)) {
        val p = progress()
        val connectedT = connectedProgress()
        val frame = p?.let { stoneFrame(it) }
        // While breaking, the halo's alpha swings between 0.06 and 0.14 once per loop.
        val breath = if (p == null) .10f else .10f + sin(p * Math.PI.toFloat() * 2f) * .04f
        if (connectedT != null) drawConnectedAtmosphere(connectedT) else drawCircle(
            Brush.radialGradient(listOf(Blue.copy(alpha = breath), Color.Transparent), center, 110.dp.toPx()),
            110.dp.toPx(),
        )

        val side = 150.dp.toPx()
        val levitate = when {
            // Connected: the stone rises from 0 at t = 0 to 5 dp up at t = 0.5, then settles.
            // Breaking: sin² lifts it up to 3 dp at the middle of the loop.
            connectedT != null -> (-5.dp.toPx()) * (.5f - cos(connectedT * 2f * Math.PI.toFloat()) * .5f)
            p == null -> .0f
            else   -> sin(p * Math.PI.toFloat()).toDouble().pow(2).toFloat() * (-3.dp.toPx())
        }
        val ox = (size.width - side) / 2f
        val oy = (size.height - side) / 2f + levitate
        // The paths are drawn in a 100×100 unit space, so k converts one unit into 1.5 dp of
        // pixels.
        val k = side / 100f
        translate(ox, oy) {
            withTransform({ scale(k, k, Offset.Zero) }) {
                if (frame != null) {
                    drawHalf(frame.left, paths.left, paths.leftFacet, Blue, true)
                    drawHalf(frame.right, paths.right, paths.rightFacet, Color(0xFF6D97E4), false)
                    drawCrack(paths, paths.seam, frame.crack, 1.5f, frame.ink)
                    // Branches grow one after another, sharing a single length budget. With
                    // lengths 10 and 20 and branch = 0.5, the budget is 15: the first branch is
                    // drawn whole, and the second gets 5/20 = 0.25.
                    val total = paths.branches.sumOf { it.length.toDouble() }.toFloat() * frame.branch
                    var start = total
                    paths.branches.forEach { path ->
                        drawCrack(paths, path, (start / path.length).coerceIn(0f, 1f), .8f, frame.ink * .8f)
                        start -= path.length
                    }
                    Chips.forEachIndexed { index, chip ->
                        val x = chip.x * frame.scatter + 57f
                        val y = mix(chip.y * frame.scatter, chip.fall, frame.fall) + 49f
                        translate(x, y) {
                            withTransform({ rotate(chip.spin * frame.scatter, Offset.Zero) }) {
                                withTransform({ scale(frame.debrisScale, frame.debrisScale, Offset.Zero) }) {
                                    drawPath(paths.chips[index], chip.color, frame.debrisAlpha)
                                }
                            }
                        }
                    }
                } else {
                    drawPath(paths.logoLeft, Blue)
                    drawPath(paths.logoRight, Color(0xFF456CBA))
                }
            }
        }
    }
}

/** Moves a stone half by its offset and rotates it about the stone's pivot (55, 52). */
private fun DrawScope.drawHalf(piece: StonePiece, path: Path, facet: Path, tint: Color, leftFacet: Boolean) {
    translate(piece.x, piece.y) {
        withTransform({ rotate(piece.angle, Offset(55f, 52f)) }) {
            drawPath(path, tint, alpha = piece.alpha)
            drawPath(
                facet,
                if (leftFacet) Color(0xFFACCBFF) else Color(0xFF456CBA),
                alpha = piece.alpha * if (leftFacet) 0.3f else 1f,
            )
        }
    }
}

private fun DrawScope.drawCrack(
    paths: StonePaths,
    path: PathMeasure,
    progress: Float,
    width: Float,
    alpha: Float,
) {
    // getSegment appends to its destination, so the shared scratch path is cleared first.
    // Otherwise cracks drawn earlier in the frame would pile up in it. A progress of 0 draws an
    // empty segment.
    paths.scratch.reset()
    path.getSegment(0f, path.length * progress, paths.scratch, true)
    drawPath(
        paths.scratch,
        Color(0xFF142039),
        alpha = alpha,
        style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

/**
 * The hairline preview, at p = 20, shows the crack about 0.18 drawn, still in its first stage.
 */
@Preview(name = "Stone / hairline", widthDp = 320, heightDp = 180, backgroundColor = 0xFFF6F3EE, showBackground = true)
@Preview(name = "Stone / hairline Dark", widthDp = 320, heightDp = 180, backgroundColor = 0xFF0A0F1E, uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true)
@Composable private fun StoneHairlinePreview() = SangTheme {
    StoneArtwork({ .2f }, Modifier.padding(8.dp))
}

/**
 * At p = 38 the first two crack stages are complete (0.57), and the branches are at 0.3, the end
 * of their first stage.
 */
@Preview(name = "Stone / deep crack", widthDp = 320, heightDp = 180, backgroundColor = 0xFFF6F3EE, showBackground = true)
@Preview(name = "Stone / deep crack Dark", widthDp = 320, heightDp = 180, backgroundColor = 0xFF0A0F1E, uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true)
@Composable private fun StoneDeepPreview() = SangTheme {
    StoneArtwork({ .38f }, Modifier.padding(8.dp))
}

/**
 * At p = 60 the halves are split and the chips are partly scattered.
 */
@Preview(name = "Stone / split onset", widthDp = 320, heightDp = 180, backgroundColor = 0xFFF6F3EE, showBackground = true)
@Preview(name = "Stone / split onset Dark", widthDp = 320, heightDp = 180, backgroundColor = 0xFF0A0F1E, uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true)
@Composable private fun StoneSplitPreview() = SangTheme {
    StoneArtwork({ .6f }, Modifier.padding(8.dp))
}

@Preview(name = "Stone / still", widthDp = 320, heightDp = 180, backgroundColor = 0xFFF6F3EE, showBackground = true)
@Preview(name = "Stone / still Dark", widthDp = 320, heightDp = 180, backgroundColor = 0xFF0A0F1E, uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true)
@Composable private fun StoneStillPreview() = SangTheme {
    // A null progress with no connected value draws the whole mark under the resting halo.
    StoneArtwork({ null }, Modifier.padding(8.dp))
}

@Preview(name = "Stone / still stitched", widthDp = 320, heightDp = 180, backgroundColor = 0xFFF6F3EE, showBackground = true)
@Preview(name = "Stone / still stitched Dark", widthDp = 320, heightDp = 180, backgroundColor = 0xFF0A0F1E, uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true)
@Composable private fun StoneConnectedPreview() = SangTheme {
    StoneArtwork({ null }, Modifier.padding(8.dp), connectedProgress = { 0f })
}

/** Android's global animator scale is the platform switch for animation reduction. */
@Composable
private fun stoneMotionEnabled(): Boolean {
    val resolver = LocalContext.current.contentResolver
    // The value is read once per resolver, and the observer below keeps it current.
    val enabled = remember(resolver) {
        mutableStateOf(motionEnabledFromSettings(resolver))
    }
    DisposableEffect(resolver) {
        // The observer runs on the main looper, so the state is written on the main thread.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                enabled.value = motionEnabledFromSettings(resolver)
            }
        }
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        // The setting is read again after registering, so a change made between the first read and
        // the registration is not missed.
        enabled.value = motionEnabledFromSettings(resolver)
        onDispose { resolver.unregisterContentObserver(observer) }
    }
    return enabled.value
}

/**
 * When the scale is missing it is taken as 1, so motion is on. A scale of 0 turns the stone's
 * motion off.
 */
private fun motionEnabledFromSettings(resolver: ContentResolver) =
    Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f

/**
 * Fixed frames of the stone, each bare and wrapped in a Surface. This one is at p = 24, after the
 * first crack stage.
 */
val artwork24: @Composable () -> Unit = { StoneArtwork({ 0.24f }) }

val surface24: @Composable () -> Unit = { Surface(content = artwork24) }

val artwork425: @Composable () -> Unit = { StoneArtwork({ 0.425f }) }

val surface425: @Composable () -> Unit = { Surface(content = artwork425) }

val artwork67: @Composable () -> Unit = { StoneArtwork({ 0.67f }) }

val surface67: @Composable () -> Unit = { Surface(content = artwork67) }

val artworkNull: @Composable () -> Unit = { StoneArtwork({ null }) }

val surfaceNull: @Composable () -> Unit = { Surface(content = artworkNull) }

/**
 * The connected stone at t = 0.35, partway up its rise.
 */
val artworkConnected: @Composable () -> Unit = { StoneArtwork({ null }, connectedProgress = { 0.35f }) }

val surfaceConnected: @Composable () -> Unit = { Surface(content = artworkConnected) }
