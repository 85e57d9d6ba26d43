/*
 * Shows an animated startup overlay until the app has loaded, then fades it away over the real
 * content. LaunchGate animates one fracture value from 0 to 1 and passes it to StartupScreen.
 * StartupScreen turns that value back into elapsed milliseconds to time three phases: a crack line
 * drawn across the stone, the two halves pulling apart, and the motto typing out below. Content
 * appears only once loading is false and the crack has finished. The overlay then fades out and is
 * dropped.
 */
package net.veldevel.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Length of the fracture animation in milliseconds, and the scale StartupScreen uses to turn
 * fracture back into elapsed time.
 */
private const val FractureDuration = 1_400

@Composable
fun LaunchGate(
    loading: Boolean,
    systemAnimationHandled: Boolean = false,
    content: @Composable () -> Unit,
) {
    // When the system splash already animated, all animation is skipped and only a plain ink
    // background shows until loading ends.
    if (systemAnimationHandled) {
        Box(Modifier.fillMaxSize().background(ink)) {
            if (!loading) content()
        }
        return
    }

    val fracture = remember { Animatable(0f) }
    val opacity = remember { Animatable(1f) }

    // Keyed on Unit, so this runs once when the gate enters composition.
    LaunchedEffect(Unit) {
        fracture.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = FractureDuration,
                easing = LinearEasing,
            ),
        )
    }

    // Both conditions are needed. Content waits for the full 1400 ms crack even if loading ended
    // early, and waits for loading if the crack finished first.
    val chapterReady = !loading && fracture.value >= 1f

    LaunchedEffect(chapterReady) {
        if (chapterReady) {
            // Fades over 220 ms; once opacity reaches 0 the overlay below leaves composition.
            opacity.animateTo(0f, tween(durationMillis = 220))
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Content is composed first so the fading overlay draws on top of it.
        if (chapterReady) content()
        if (opacity.value > 0f) {
            StartupScreen(
                fracture = fracture.value,
                modifier = Modifier.graphicsLayer { alpha = opacity.value },
            )
        }
    }
}

@Composable
fun StartupScreen(
    fracture: Float,
    modifier: Modifier = Modifier,
) {
    val appName = stringResource(R.string.app_name)
    // Remembered so the motto stays the same across recompositions.
    val mottoRes = remember { Mottos.current }
    val motto = stringResource(mottoRes)
    val locale = LocalConfiguration.current.locales[0]
    val mottoEnds = remember(motto, locale) { mottoCharacterEnds(motto, locale) }
    // Converts fracture to milliseconds, subtracts the typing delay, divides by the typing
    // duration and clamps to 0..1.
    val mottoProgress = ((fracture * FractureDuration - MottoTypingDelay) / MottoTypingDuration)
        .coerceIn(0f, 1f)
    // Picks an entry of mottoEnds by progress, so mottoEnds must have at least one entry. Progress
    // 1 selects the last entry.
    val revealed = mottoEnds[(mottoProgress * mottoEnds.lastIndex).toInt()]
    // The unrevealed tail stays in the text but is transparent. The text therefore lays out at
    // full size from the start, and lines don't shift as letters appear.
    val hiddenMotto = buildAnnotatedString {
        append(motto.substring(0, revealed))
        withStyle(SpanStyle(color = Color.Transparent)) {
            append(motto.substring(revealed))
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ink)
            .testTag("startup")
            .semantics { contentDescription = appName },
    ) {
        Box(Modifier.align(Alignment.Center).size(288.dp)) {
            Text(
                text = hiddenMotto,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = 304.dp)
                    .requiredWidthIn(max = 288.dp),
                color = muted,
                fontSize = MottoTextSize.sp,
                textAlign = TextAlign.Center,
                lineHeight = 30.sp,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Canvas(Modifier.align(Alignment.Center).size(288.dp)) {
            val elapsed = fracture.coerceIn(0f, 1f) * FractureDuration
            // The crack is drawn between 100 and 580 ms. For example, fracture 0.25 gives 350 ms
            // and (350 − 100) / 480 ≈ 0.52.
            val fissureProgress = ((elapsed - 100f) / 480f).coerceIn(0f, 1f)
            // The halves separate from 580 to 1400 ms, eased. At fracture 0.45, elapsed is 630 ms
            // and the raw value is 50 / 820 ≈ 0.061.
            val sangFracture = FastOutSlowInEasing.transform(
                ((elapsed - 580f) / 820f).coerceIn(0f, 1f)
            )

            // Path coordinates are in a 100x100 space scaled to the canvas.
            scale(size.width / 100f, size.height / 100f, pivot = Offset.Zero) {
                // Returns from at 0 and to at 1. At 0.5, between(55.5, 52) gives 53.75.
                fun between(from: Float, to: Float) = from + (to - from) * sangFracture

                // At separation 0 both halves share the vertices (55.5,25.5), (50.5,47), (64,54)
                // and (55,76), so the stone looks whole. Those edges then move apart.
                val left = Path().apply {
                    moveTo(25f, 54f)
                    lineTo(39f, 26f)
                    lineTo(between(55.5f, 52f), between(25.5f, 24f))
                    lineTo(between(50.5f, 46f), between(47f, 49f))
                    lineTo(between(64f, 61f), between(54f, 56f))
                    lineTo(between(55f, 49f), between(76f, 79f))
                    lineTo(30f, 73f)
                    close()
                }
                drawPath(left, blue)

                val right = Path().apply {
                    moveTo(between(55.5f, 59f), between(25.5f, 27f))
                    lineTo(74f, 40f)
                    lineTo(77f, 60f)
                    lineTo(between(55f, 61f), between(76f, 73f))
                    lineTo(between(64f, 67f), between(54f, 52f))
                    lineTo(between(50.5f, 55f), between(47f, 45f))
                    close()
                }
                drawPath(right, Color(0xFF456CBA))

                // Follows the same four shared vertices, drawn in ink as the visible crack.
                val fissure = Path().apply {
                    moveTo(55.5f, 25.5f)
                    lineTo(50.5f, 47f)
                    lineTo(64f, 54f)
                    lineTo(55f, 76f)
                }
                val fissureMeasure = PathMeasure()
                fissureMeasure.setPath(fissure, false)
                val visibleFissure = Path()
                // Copies only the first fissureProgress fraction of the line's length, starting a
                // new contour.
                fissureMeasure.getSegment(0f, fissureMeasure.length * fissureProgress, visibleFissure, true)
                // A width of 0.65 in the 100-unit space is about 1.87 dp on the 288 dp canvas.
                drawPath(visibleFissure, ink, style = Stroke(width = 0.65f))
            }
        }
    }
}

@Preview(showBackground = true, name = "Startup Screen")
@Composable
private fun StartupPreview() {
    SangTheme {
        StartupScreen(fracture = .45f)
    }
}

@Preview(showBackground = true, name = "Intact Stone")
@Composable
private fun IntactStonePreview() {
    SangTheme {
        StartupScreen(fracture = 0f)
    }
}

@Preview(showBackground = true, name = "Cracking Stone")
@Composable
private fun CrackingStonePreview() {
    SangTheme {
        // 0.4928 gives about 690 ms: the crack is fully drawn and separation is at raw 0.134.
        StartupScreen(fracture = .4928f)
    }
}

@Preview(showBackground = true, name = "Broken Stone")
@Composable
private fun BrokenStonePreview() {
    SangTheme {
        // At 1 the crack is complete and both halves sit at their final, fully separated
        // coordinates.
        StartupScreen(fracture = 1f)
    }
}
