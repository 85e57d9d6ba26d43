/*
 * Draws speed-test results in Compose as a gauge dial for one rate and a card holding a line chart
 * per phase. SpeedChart finds a peak over all valid samples and then lays out two PhaseChart
 * panels. Each panel builds a direct series and a tunnel series with phaseSeries and scales both
 * against maxima rounded up by axisCeiling. speedCeiling uses the same rounding to choose a dial's
 * full-scale value from the reported rate and that phase's samples. The dial and the charts share
 * the route colours and the unitDirection and axisCeiling helpers.
 */
package net.veldevel.android.speedtest

import androidx.annotation.StringRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

import net.veldevel.android.R
import net.veldevel.android.SangTheme

/**
 * Gauge for one rate. The arc fills in proportion to value against ceiling, and a number in the
 * centre shows the animated rate.
 */
@Composable
internal fun SpeedDial(
    @StringRes label: Int,
    value: Double?,
    ceiling: Double,
    tone: SpeedDialTone,
    measuring: Boolean,
    modifier: Modifier = Modifier,
) {
    // A null value animates toward 0, so the needle sweeps back down instead of jumping.
    val speed by animateFloatAsState(value?.toFloat() ?: 0f, tween(280), label = "speed")
    // The scale is animated too, so a new ceiling rescales the arc smoothly. The arc position uses
    // both animated values.
    val scale by animateFloatAsState(ceiling.toFloat(), tween(280), label = "scale")
    val colors = MaterialTheme.colorScheme
    val measurer = rememberTextMeasurer()
    val tickStyle = MaterialTheme.typography.labelSmall.copy(color = colors.onSurfaceVariant)
    // Labels for zero and for the ceiling are measured ahead of time because Canvas text needs a
    // TextLayoutResult. They use the target ceiling, so the end label changes at once while the
    // arc is still animating.
    val numbers = listOf(speedNumber(0.0, 0), speedNumber(ceiling, rateDigits(ceiling)))
    val labels = numbers.map { measurer.measure(it, tickStyle, maxLines = 1) }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            stringResource(label),
            color = if (measuring) colors.onSurface else colors.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // Width is capped at 172dp, and the height is width / 1.12, so the area is slightly wider
        // than tall.
        Box(Modifier.widthIn(max = 172.dp).fillMaxWidth().aspectRatio(1.12f)) {
            Canvas(Modifier.fillMaxSize().padding(horizontal = 3.dp).padding(top = 2.dp, bottom = 12.dp)) {
                // Canvas angles are measured clockwise from the positive x axis. The arc runs from
                // 135° (lower left) to 405°, which is the same as 45° (lower right), leaving a 90°
                // gap at the bottom.
                val start = 135f; val sweep = 270f
                // The centre sits a little below the middle, giving the arc's top and the tick
                // labels below the gap room to fit.
                val c = Offset(size.width / 2f, size.height * .53f)
                val r = size.minDimension * .43f
                // Example: speed 16.4 against scale 20 gives 0.82. A speed above the scale clamps
                // to 1, so the arc never wraps past its end.
                val ratio = (speed / scale).coerceIn(0f, 1f)
                val face = Brush.radialGradient(listOf(colors.surfaceVariant.copy(.42f), colors.surface.copy(.7f)), c, r)
                val trackW = r * 0.095f
                drawCircle(face, r * 0.79f, c)
                drawCircle(tone.middle.copy(.22f), r * .79f, c, style = Stroke(1.dp.toPx()))
                // The zero label sits at the arc start (135°) and the ceiling label at its end
                // (405°), placed outside the ticks at r + 1.7 track widths.
                labels.forEachIndexed { i, text ->
                    val angle = if (i == 0) 135f else 405f
                    val p = c + unitDirection(angle) * (r + trackW * 1.7f)
                    // The x position is clamped so the label stays inside the canvas.
                    // coerceAtLeast(0) keeps the range valid when a label is wider than the
                    // canvas, because coerceIn throws on an empty range.
                    drawText(text, topLeft = Offset(
                        (p.x - text.size.width / 2f).coerceIn(0f, (size.width - text.size.width).coerceAtLeast(0f)),
                        p.y + 3.dp.toPx()))
                }
                drawArc(colors.onSurface.copy(.13f), start, sweep, false,
                    c - Offset(r, r), Size(r * 2, r * 2), style = Stroke(trackW, cap = StrokeCap.Round))
                // 25 ticks split the 270° into 24 steps of 11.25°. Every fourth tick is major,
                // giving seven majors 45° apart at both ends and in between. Majors start nearer
                // the track, so they are longer and thicker.
                repeat(25) { i ->
                    val major = i % 4 == 0
                    val a = start + sweep * i / 24f
                    drawLine(colors.onSurface.copy(if (major) .58f else .25f),
                        c + unitDirection(a) * (r + trackW * if (major) 1.03f else 1.32f),
                        c + unitDirection(a) * (r + trackW * 1.68f), (if (major) 1.35 else 0.8).dp.toPx(), StrokeCap.Round)
                }
                // The ratio > 0 check avoids drawing a zero-length arc, which with a round cap
                // would leave a dot at the start.
                if (value != null && ratio > 0f) {
                    // A faint halo 2.4 times the track width is drawn under the coloured arc.
                    drawArc(tone.start.copy(.13f), start, sweep * ratio, false,
                        c - Offset(r, r), Size(r * 2, r * 2), style = Stroke(trackW * 2.4f, cap = StrokeCap.Round))
                    // A sweep gradient starts at 0°, so the canvas is rotated by the start angle
                    // to line gradient stop 0 up with the arc start. The arc is then drawn from
                    // 0°. Stops are fractions of a full turn, so tone.end at 0.75 falls exactly at
                    // full scale (270/360).
                    withTransform({ rotate(start, c) }) {
                        drawArc(
                            Brush.sweepGradient(
                                0f to tone.start,
                                .42f to tone.middle,
                                .75f to tone.end,
                                1f to tone.start,
                                center = c),
                            0f, sweep * ratio, false,
                            c - Offset(r, r), Size(r * 2, r * 2), style = Stroke(trackW, cap = StrokeCap.Round))
                    }
                    // Needle angle. For ratio 0.82 it is 135 + 221.4 = 356.4°.
                    val angle = start + sweep * ratio
                    val unit = unitDirection(angle)
                    // Perpendicular to the needle direction, used to give the pointer its width.
                    val side = unitDirection(angle + 90f)
                    // Triangle pointer. Its apex sits just inside the track, and its base, 0.76
                    // track widths across, lies further toward the centre.
                    val head = Path().apply {
                        val base = c + unit * (r - trackW * 1.04f)
                        val tip = c + unit * (r - trackW * 2.1f)
                        moveTo(base.x, base.y)
                        lineTo(tip.x + side.x * trackW * .38f, tip.y + side.y * trackW * .38f)
                        lineTo(tip.x - side.x * trackW * .38f, tip.y - side.y * trackW * .38f)
                        close()
                    }
                    drawPath(head, Color(0xFFE8F2FF))
                    // The knob sits on the track at the end of the filled arc: a tinted halo one
                    // track width in radius around a light core.
                    val knob = c + unit * r
                    drawCircle(tone.end.copy(.3f), trackW, knob)
                    drawCircle(Color(0xFFE8F2FF), trackW * .49f, knob)
                }
            }
            Column(Modifier.align(Alignment.Center).offset(y = (-4).dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Digits are chosen from the final value rather than the animated one, so the
                // digit count does not change mid-animation. Tabular figures keep the width
                // steady.
                Text(
                    if (value == null) stringResource(R.string.speed_test_unavailable) else speedNumber(speed.toDouble(), rateDigits(value)),
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineSmall.copy(fontFeatureSettings = "tnum"),
                )
                Text(
                    stringResource(R.string.speed_test_mbps),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Converts degrees to a unit vector in screen space, where y points down. For example, 135° gives
 * (-0.707, 0.707), which is down and to the left.
 */
private fun unitDirection(angle: Float): Offset {
    val radians = angle * PI / 180f
    return Offset(cos(radians).toFloat(), sin(radians).toFloat())
}

/**
 * Route colours shared by the chart keys and the chart lines. The direct route is dashed in both
 * places.
 */
private val directLine = Color(0xFFA9B8D1)
private val vpnLine = Color(0xFF80ADFF)

/**
 * Points of one phase and route over time. Uses each sample's phase time when every sample has a valid one,
 * otherwise the time since the first sample; a repeated time keeps the last point.
 */
internal fun phaseSeries(samples: List<SpeedSample>, phase: String, route: String): List<ChartSample> {
    // Drops non-finite or negative rates and times, then orders the rest by overall time.
    val values = samples.filter {
        it.phase == phase &&
            it.route == route &&
            it.mbps.isFinite() &&
            it.mbps >= 0 &&
            it.seconds.isFinite() &&
            it.seconds >= 0
    }.sortedBy { it.seconds }
    // The earliest overall time becomes the origin when phase times cannot be used. For example,
    // overall times 4 and 5 become 0 and 1.
    val origin = values.firstOrNull()?.seconds ?: return emptyList()
    // Phase times are used only when every remaining sample has a finite, non-negative one, so one
    // series never mixes two clocks.
    val shared = values.all { it.phaseSeconds.let { seconds -> seconds != null && seconds.isFinite() && seconds >= 0 } }
    // checkNotNull cannot fail here because shared already proved every phase time is non-null.
    // The final sort is needed because phase-time order need not follow overall-time order.
    return values.map {
        ChartSample(
            seconds = if (shared) checkNotNull(it.phaseSeconds) else it.seconds - origin,
            mbps = it.mbps)
    }.associateBy { it.seconds }.values.sortedBy { it.seconds }
}

@Composable
internal fun SpeedChart(samples: List<SpeedSample>) {
    val colors = MaterialTheme.colorScheme
    // The peak covers every phase and route. Null means no valid sample at all, and the card then
    // shows the empty message in place of the charts.
    val peak = samples.filter { it.mbps.isFinite() && it.mbps >= 0 }.maxOfOrNull { it.mbps }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.speed_test_curve), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                if (peak != null) Text(
                    stringResource(R.string.speed_test_peak, formattedUnit(peak, R.string.speed_test_mbps)),
                    color = colors.primary, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.End)
            }
            if (peak == null) Text(
                stringResource(R.string.speed_test_chart_empty), color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            else {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    ChartKey(R.string.speed_test_direct, directLine, dashed = true)
                    ChartKey(R.string.speed_test_tunnel, vpnLine)
                }
                Text(
                    stringResource(R.string.speed_test_chart_phase_time),
                    color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // At 540dp or wider, the download and upload panels sit side by side at equal
                // weight; otherwise they are stacked.
                BoxWithConstraints {
                    if (maxWidth >= 540.dp) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            // The phase strings must match the samples' phase values exactly, or
                            // the panel finds no points.
                            PhaseChart(samples, "download", R.string.speed_test_download, Modifier.weight(1f))
                            PhaseChart(samples, "upload", R.string.speed_test_upload, Modifier.weight(1f))
                        }
                    } else Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        PhaseChart(samples, "download", R.string.speed_test_download, Modifier.fillMaxWidth())
                        PhaseChart(samples, "upload", R.string.speed_test_upload, Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

@Composable
private fun ChartKey(@StringRes label: Int, color: Color, dashed: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // An 18×8dp swatch. The dash pattern (4 on, 2 off) mimics the dashed direct line in the
        // charts.
        Canvas(Modifier.size(18.dp, 8.dp)) {
            drawLine(color, Offset(0f, center.y), Offset(size.width, center.y), 2.dp.toPx(),
                pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 2.dp.toPx())) else null)
        }
        Text(stringResource(label), style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun PhaseChart(samples: List<SpeedSample>, phase: String, @StringRes title: Int, modifier: Modifier) {
    // Series are recomputed only when samples or phase change between recompositions.
    val direct = remember(samples, phase) { phaseSeries(samples, phase, "direct") }
    val tunnel = remember(samples, phase) { phaseSeries(samples, phase, "tunnel") }
    val all = direct + tunnel
    // A phase with no valid points on either route draws nothing, even though the card itself is
    // shown.
    if (all.isEmpty()) return
    // Round both axes up to the next 1/2/5/10 step.
    val maxMbps = all.maxOf { it.mbps }.axisCeiling()
    // At least one second, so a lone point at time 0 still maps to a finite x. For example, 3.4 s
    // becomes a 5 s axis.
    val maxSeconds = all.maxOf { it.seconds }.coerceAtLeast(1.0).axisCeiling()
    val colors = MaterialTheme.colorScheme
    Surface(modifier, shape = MaterialTheme.shapes.medium, color = colors.surface.copy(alpha = .55f)) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(title), Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge)
                Text(stringResource(R.string.speed_test_mbps), color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            }
            // Forces left-to-right so time grows to the right and the rate labels stay on the left
            // in right-to-left locales.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    // Same 90dp height as the plot, so SpaceBetween spreads the max, half and zero
                    // labels beside the three gridlines.
                    Column(Modifier.height(90.dp), verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.End) {
                        listOf(maxMbps, maxMbps / 2.0, 0.0).forEach {
                            Text(speedNumber(it, rateDigits(it)), color = colors.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Canvas(Modifier.fillMaxWidth().height(90.dp)) {
                            val pad = 5.dp.toPx()
                            val w = size.width - pad * 2
                            val h = size.height - pad * 2
                            // Gridlines at the top, middle and bottom of the padded plot area,
                            // matching the max, half and 0 labels.
                            repeat(3) { index ->
                                val y = pad + h * index / 2
                                drawLine(colors.onSurface.copy(alpha = .14f), Offset(pad, y),
                                    Offset(size.width - pad, y), 1.dp.toPx())
                            }
                            drawLine(colors.onSurface.copy(alpha = .24f), Offset(pad, pad),
                                Offset(pad, size.height - pad), 1.dp.toPx())
                            // Index 0 is the direct series, which is the one drawn dashed.
                            listOf(direct to directLine, tunnel to vpnLine).forEachIndexed { index, (series, color) ->
                                val points = series.map {
                                    // Example: with h = 80px, 8 of 20 Mbps lands at y = pad + 0.6
                                    // × 80 = pad + 48. Higher rates sit nearer the top.
                                    Offset(pad + (it.seconds / maxSeconds).toFloat() * w,
                                        pad + (1 - it.mbps / maxMbps).toFloat() * h)
                                }
                                val first = points.firstOrNull() ?: return@forEachIndexed
                                val last = points.last()
                                val path = Path().apply {
                                    moveTo(first.x, first.y)
                                    // Both control points sit at the horizontal midpoint, giving a
                                    // smooth curve that is flat at each sample and stays between
                                    // neighbouring y values.
                                    points.zipWithNext().forEach { (a, b) ->
                                        val midX = (a.x + b.x) / 2f
                                        cubicTo(midX, a.y, midX, b.y, b.x, b.y)
                                    }
                                }
                                // A single point draws no line or fill, only the end dot.
                                if (points.size > 1) {
                                    // The area fill copies the curve and closes it down to the
                                    // baseline under the last and first points.
                                    drawPath(Path().apply {
                                        addPath(path)
                                        lineTo(last.x, size.height - pad)
                                        lineTo(first.x, size.height - pad)
                                        close()
                                    }, Brush.verticalGradient(listOf(color.copy(alpha = .23f), Color.Transparent)))
                                    drawPath(path, color, style = Stroke(1.8f.dp.toPx(), cap = StrokeCap.Round,
                                        pathEffect = if (index == 0)
                                            PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 3.dp.toPx()))
                                        else null))
                                }
                                // The dot marks the latest point of each series.
                                drawCircle(color, 2.5f.dp.toPx(), last)
                            }
                        }
                        Row(Modifier.fillMaxWidth().padding(horizontal = 5.dp), verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween) {
                            // The x axis shows only its two ends, 0 and the rounded time ceiling.
                            Text(speedNumber(0.0, 0), color = colors.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall)
                            Text(formattedUnit(maxSeconds, R.string.speed_test_seconds), color = colors.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Takes the larger of the reported value and the phase's highest finite sample on any route, then
 * rounds up. Null with no samples gives 0, which axisCeiling turns into 10.
 */
internal fun speedCeiling(phase: String, value: Double?, samples: List<SpeedSample>): Double =
    maxOf(value ?: 0.0, samples.filter { it.phase == phase && it.mbps.isFinite() }.maxOfOrNull { it.mbps } ?: 0.0)
        .axisCeiling()

/**
 * Rounds up to the next 1, 2, 5 or 10 times a power of ten. Non-finite or non-positive input gives
 * 10.
 */
private fun Double.axisCeiling(): Double {
    if (!isFinite() || this <= 0) return 10.0
    // Example: 16.4 gives decade 10 and candidates 10, 20, 50, 100, so the result is 20; 0.73
    // gives decade 0.1 and the result 1.0. The 1e-6 floor keeps log10 finite for tiny inputs.
    val decade = 10.0.pow(floor(log10(coerceAtLeast(1e-6))))
    return listOf(1, 2, 5, 10).map { it * decade }.firstOrNull { it >= this } ?: this
}

@Preview(showBackground = true)
@Composable
private fun SpeedVisualsPreview() {
    // Builds four steps of download and upload samples on both routes so both panels and both
    // series appear.
    val samples = (0..3).flatMap {
        val cumulative = listOf(8.0, 13.2, 12.4, 16.4)
        listOf(
            SpeedSample("download", it + 2.0, cumulative[it], "tunnel", it + .5),
            SpeedSample("download", it + 1.0, cumulative[it] * .72, "direct", it + .5),
            SpeedSample("upload", it + 3.0, (it + 2) * .22, "tunnel", it + .5),
            SpeedSample("upload", it + 2.0, (it + 2) * .50, "direct", it + .5),
        )
    }
    SangTheme {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row {
                // 16.4 against a ceiling of 20 shows the arc at 0.82 of full scale.
                SpeedDial(R.string.speed_test_download, 16.4, 20.0, SpeedDialTone.DOWNLOAD, false, Modifier.weight(1f))
                SpeedDial(R.string.speed_test_upload, 1.1, 2.0, SpeedDialTone.UPLOAD, false, Modifier.weight(1f))
            }
            SpeedChart(samples)
        }
    }
}
