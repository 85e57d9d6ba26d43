/*
 * Renders a card showing a traffic snapshot: how long the connection has lasted, the exit IP,
 * session byte totals and a chart of recent throughput. TrafficCard formats the snapshot's values
 * with the shared number, rate, size and duration helpers. It keeps only samples from the last
 * minute, derives one scale and unit from them, and passes that scale to both the axis labels and
 * TrafficChart so labels and curves agree. previewTraffic builds a synthetic snapshot so the card
 * can be previewed without live data.
 */
package net.veldevel.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import net.veldevel.policy.TrafficSample
import net.veldevel.policy.TrafficSnapshot
import net.veldevel.policy.trafficChartMax
import java.text.NumberFormat
import java.util.Locale

/**
 * Width of the chart in time, ending at the snapshot's own timestamp; it sets both which samples
 * are kept and how time maps to horizontal position.
 */
private const val CHART_WINDOW_MS = 60_000L
/**
 * Used for the download curve, its gradient fill and the download readout, so the colour ties each
 * one to the others.
 */
private val TrafficDown = Color(0xFF7FE0B5)
private val TrafficUp = Color(0xFFFF9FB0)
private val ChartGrid = Color(0xFF2C3B5C)

/**
 * Chooses a decimal divisor and a unit string for a per-second byte count, so 1_500_000 gives
 * 1_000_000.0 and unit_mbps, and 999 gives 1.0 and unit_bps.
 */
private fun rateUnit(bytesPerSecond: Long): Pair<Double, Int> =
    when {
        bytesPerSecond >= 1_000_000 -> 1_000_000.0 to R.string.unit_mbps
        bytesPerSecond >= 1_000 -> 1_000.0 to R.string.unit_kbps
        else -> 1.0 to R.string.unit_bps
    }

/**
 * A new locale-aware formatter is built on each call, with only the maximum number of fraction
 * digits set.
 */
private fun number(locale: Locale, value: Double, fraction: Int): String =
    NumberFormat.getNumberInstance(locale).apply {
        maximumFractionDigits = fraction
    }.format(value)

/**
 * Uses the first locale of the current configuration, so digits and separators follow the user's
 * top language choice.
 */
@Composable
private fun locale(): Locale = LocalConfiguration.current.locales[0]

@Composable
fun rateText(bytesPerSecond: Long): String {
    val (divisor, unit) = rateUnit(bytesPerSecond)
    val value = bytesPerSecond / divisor
    // Small values keep one decimal and larger ones none, so 2_500 B/s reads as 2.5 with unit_kbps
    // while 45_000 reads as 45.
    val fraction = if (value < 10) 1 else 0
    return "${number(locale(), value, fraction)} ${stringResource(unit)}"
}

@Composable
fun sizeText(bytes: Long): String {
    val (divisor, unit) = when {
        bytes >= 1_000_000_000 -> 1_000_000_000.0 to R.string.unit_gb
        bytes >= 1_000_000 -> 1_000_000.0 to R.string.unit_mb
        bytes >= 1_000 -> 1_000.0 to R.string.unit_kb
        else -> 1.0 to R.string.unit_bytes
    }
    // Raw byte counts are whole numbers and get no decimals, while scaled ones keep one, so
    // 182_300_000 shows as 182.3 with unit_mb.
    return "${number(locale(), bytes / divisor, if (divisor == 1.0) 0 else 1)} ${stringResource(unit)}"
}

@Composable
private fun durationText(milliseconds: Long): String {
    // Whole seconds are truncated, and negative spans, such as one whose end is earlier than its
    // start, are clamped to zero.
    val seconds = (milliseconds / 1_000).coerceAtLeast(0)
    val hours = seconds / 3600
    // The hours field appears only from one hour upward, so 1_182_000 ms gives 1182 s and prints
    // as 19:42.
    return if (hours > 0) {
        String.format(
            locale(),
            "%d:%02d:%02d",
            hours,
            (seconds % 3600) / 60,
            seconds % 60,
        )
    } else {
        String.format(locale(), "%02d:%02d", seconds / 60, seconds % 60)
    }
}

@Composable
fun TrafficCard(traffic: TrafficSnapshot) {
    Card(shape = RoundedCornerShape(24.dp)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Metric(
                    R.string.traffic_connected_for,
                    durationText(traffic.at - traffic.since),
                    Modifier.weight(1f),
                )
                Metric(
                    R.string.traffic_vpn_ip,
                    traffic.exitIp ?: stringResource(R.string.traffic_detecting),
                    Modifier.weight(1f),
                    ltr = traffic.exitIp != null,
                )
            }
            Metric(
                R.string.traffic_session,
                "↓ ${sizeText(traffic.down)}   ↑ ${sizeText(traffic.up)}",
                Modifier.fillMaxWidth(),
            )

            val chartStart = traffic.at - CHART_WINDOW_MS
            // Samples older than the window are dropped before scaling, so an earlier peak cannot
            // flatten the current curve.
            val samples = traffic.smoothed.filter { sample -> sample.at >= chartStart }
            val chartMax = trafficChartMax(samples)
            // The unit is chosen from the chart's top value rather than from the latest rates, so
            // the heading and the axis labels share one divisor.
            val (divisor, unit) = rateUnit(chartMax)
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.traffic_speed, stringResource(unit)),
                    Modifier.weight(1f),
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "↓ ${rateText(traffic.latest.down)}",
                    color = TrafficDown,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    "↑ ${rateText(traffic.latest.up)}",
                    Modifier.padding(start = 12.dp),
                    color = TrafficUp,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            Row(
                Modifier.fillMaxWidth().height(120.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    Modifier.fillMaxHeight().padding(end = 8.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.End,
                ) {
                    // The three labels match the three grid lines, from top to bottom. The middle
                    // value uses integer halving, so an odd maximum rounds down before it is
                    // divided.
                    listOf(chartMax, chartMax / 2, 0L).forEach { value ->
                        Text(
                            number(locale(), value / divisor, 1),
                            color = muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                TrafficChart(
                    samples = samples,
                    start = chartStart,
                    top = chartMax,
                    description = stringResource(R.string.traffic_speed, stringResource(unit)),
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
            Text(
                stringResource(R.string.traffic_scope),
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun Metric(labelResource: Int, value: String, modifier: Modifier, ltr: Boolean = false) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
        modifier = modifier,
    ) {
        Text(
            stringResource(labelResource),
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            value,
            style = MaterialTheme.typography.titleMedium.copy(
                textDirection = if (ltr) TextDirection.Ltr else TextDirection.Content,
            ),
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun TrafficChart(
    samples: List<TrafficSample>,
    start: Long,
    top: Long,
    description: String,
    modifier: Modifier = Modifier,
) {
    // This is read outside the Canvas because the draw lambda is not composable.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Canvas(
        modifier = modifier.semantics {
            contentDescription = description
        },
    ) {
        val width = size.width
        val height = size.height
        // Time runs right to left when the layout is mirrored.
        fun x(at: Long): Float {
            // Maps a timestamp to a fraction of the window times the width, so a sample 30 s after
            // start lands at mid-width.
            val raw = (at - start).toFloat() / CHART_WINDOW_MS * width
            return if (rtl) width - raw else raw
        }

        fun y(value: Long): Float =
            height - (minOf(value, top).toFloat() / top * (height - 4.dp.toPx()))

        // Joins the samples in list order, so the curve reads correctly only when the list runs
        // oldest first.
        fun chartPath(value: (TrafficSample) -> Long): Path =
            Path().apply {
                samples.forEachIndexed { index, sample ->
                    val point = Offset(x(sample.at), y(value(sample)))
                    if (index == 0) {
                        moveTo(point.x, point.y)
                    } else {
                        lineTo(point.x, point.y)
                    }
                }
            }

        val grid = PathEffect.dashPathEffect(floatArrayOf(6f, 8f), 0f)
        // These dashed lines sit near the top, at mid-height and along the bottom, matching the
        // maximum, half and zero labels.
        listOf(2.dp.toPx(), height / 2f, height - 1f).forEach { position ->
            drawLine(
                ChartGrid,
                Offset(0f, position),
                Offset(width, position),
                strokeWidth = 1f,
                pathEffect = grid,
            )
        }
        // With fewer than two samples there is no segment to draw, so only the grid is shown.
        if (samples.size < 2) return@Canvas

        val download = chartPath { sample -> sample.down }
        // Closes the download curve straight down at the last and first sample positions, giving
        // the area beneath it for the gradient fill.
        val fill = Path().apply {
            addPath(download)
            lineTo(x(samples.last().at), height)
            lineTo(x(samples.first().at), height)
            close()
        }
        drawPath(
            fill,
            Brush.verticalGradient(
                listOf(TrafficDown.copy(alpha = 0.3f), Color.Transparent),
            ),
        )
        drawPath(
            download,
            TrafficDown,
            style = Stroke(
                width = 2.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
        // Upload is drawn last, thinner and dashed, so it stays visible where it crosses the
        // filled download area.
        drawPath(
            chartPath { sample -> sample.up },
            TrafficUp,
            style = Stroke(
                width = 1.5.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 9f), 0f),
            ),
        )
    }
}

/**
 * Builds a minute of synthetic one-second samples, oldest first, on a fixed timestamp so the
 * preview renders the same way each time.
 */
fun previewTraffic(): TrafficSnapshot {
    val now = 1_800_000_000_000
    val samples = (59 downTo 0).map { age ->
        // A short burst around 18 seconds ago.
        val burst = if (age in 15..23) {
            // The burst follows a bell curve peaking at age 18 with 540_000. At ages 15 and 21 the
            // factor is exp(-1.5), which gives about 120_500.
            val distance = age - 18.0
            (540_000 * kotlin.math.exp(-(distance * distance) / 6)).toLong()
        } else {
            0L
        }
        val timestamp = now - age * 1_000L
        // Both products are reduced modulo before they are added, so download idles between 500
        // and 849 and upload between 2_600 and 4_299. Download receives a twelfth of the burst and
        // upload all of it.
        val down = 500L + age * 37 % 350 + burst / 12
        val up = 2_600L + age * 53 % 1_700 + burst
        TrafficSample(timestamp, down, up)
    }
    // The exit IP comes from a range reserved for documentation.
    return TrafficSnapshot(
        now - 1_182_000L,
        now,
        182_300_000L,
        1_418_000_000L,
        samples,
        "203.0.113.106",
    )
}

/**
 * Wraps the card in the app theme with the synthetic snapshot, so the chart, the burst and both
 * metric rows can be viewed in the IDE preview.
 */
@Preview
@Composable
private fun TrafficCardPreview() {
    SangTheme {
        TrafficCard(previewTraffic())
    }
}
