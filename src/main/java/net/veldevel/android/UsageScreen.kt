/*
 * Shows the account's traffic per day over a 7, 30 or 90 day range that the user picks.
 * UsageScreen holds the range, a reload counter and the load state. One LaunchedEffect, keyed on
 * the range and the counter, calls UsageRepository.history with the token and moves the state from
 * Loading to either Loaded or Failed. Loaded history goes to UsageChart, which draws one bar per
 * day scaled to the largest day and lets a tap choose which day the headline reads out. It also
 * goes to UsageFigures, which shows the total, average and peak sizes.
 */
package net.veldevel.android

import android.text.format.Formatter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CancellationException
import net.veldevel.android.account.UsageHistory
import net.veldevel.android.account.UsageRepository

// Per-day traffic of the account over the chosen range: a bar chart plus
// total, average and peak figures.
@Composable
fun UsageScreen(token: String, usage: UsageRepository, onBack: () -> Unit) {
    // The range is saveable, so it survives recreation and starts at 30 days. The load state is
    // only remembered, so it starts over at Loading and the effect fetches again.
    val range = rememberSaveable { mutableIntStateOf(30) }
    var state by remember { mutableStateOf<UsageState>(UsageState.Loading) }
    // Bumping this re-runs the loading effect below: pull-to-refresh and the
    // retry button both go through it.
    val reload = remember { mutableIntStateOf(0) }

    // A change to either key cancels a fetch that is still running and starts a new one with the
    // current range.
    LaunchedEffect(range.intValue, reload.intValue) {
        // Going back to Loading first keeps the old range's chart off screen while the new range
        // is fetched.
        state = UsageState.Loading
        state = try {
            UsageState.Loaded(usage.history(token, range.intValue))
        } catch (error: CancellationException) {
            // Cancellation is rethrown because the general catch below would otherwise record a
            // superseded fetch as Failed. That would overwrite the state while the new fetch is
            // running.
            throw error
        } catch (_: Exception) {
            // Every other exception becomes the same Failed state with no detail kept, and the
            // user recovers through the retry button.
            UsageState.Failed
        }
    }

    RefreshBox(
        onRefresh = { reload.intValue++ },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item { ScreenHeader(R.string.usage_title, onBack) }

            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping the chip that is already selected writes the same value, so the
                    // effect keys do not change and nothing is fetched again.
                    listOf(7, 30, 90).forEach { days ->
                        FilterChip(
                            selected = range.intValue == days,
                            onClick = { range.intValue = days },
                            label = { Text(pluralStringResource(R.plurals.usage_range, days, days)) },
                        )
                    }
                }
            }

            // Copying state into a local lets the Loaded branch smart-cast and read history.
            when (val current = state) {
                UsageState.Loading -> item { ScreenLoader() }
                UsageState.Failed -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        Text(stringResource(R.string.usage_failed), color = MaterialTheme.colorScheme.error)
                        RefreshButton(onClick = { reload.intValue++ })
                    }
                }
                is UsageState.Loaded -> {
                    item { UsageChart(history = current.history) }
                    item { UsageFigures(history = current.history) }
                }
            }
        }
    }
}

@Composable
private fun UsageChart(history: UsageHistory) {
    val context = LocalContext.current
    // Tapping a bar reads out that day instead of the peak it defaults to.
    var selected by remember(history) { mutableStateOf<Int?>(null) }
    // Both formatters are rebuilt only when the first configured locale changes.
    val locale = LocalConfiguration.current.locales[0]
    val dateFormat =
        remember(locale) {
            // Day stamps are multiplied by 1000, so they are read as epoch seconds. Formatting in
            // UTC keeps the shown date from depending on the device zone: a stamp at 00:00 UTC
            // would show the previous date under UTC−5.
            DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
        }
    val axisFormat = remember(locale) {
        SimpleDateFormat("d MMM", locale).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    Card {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // getOrNull covers a selection that does not index the current list, and falls back to
            // the peak. If there is no peak either, the headline shows the empty-usage text.
            val day = selected?.let { history.days.getOrNull(it) } ?: history.peak
            Text(
                text = day?.let {
                    stringResource(R.string.usage_day_value, dateFormat.format(Date(it.day * 1000)), Formatter.formatFileSize(context, it.bytes))
                } ?: stringResource(R.string.usage_empty),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            if (history.days.isNotEmpty()) {
                // The floor of 1 avoids dividing by zero when every day is 0 bytes. In that case
                // every bar is drawn as a baseline dash.
                val max = history.days.maxOf { it.bytes }.coerceAtLeast(1).toFloat()
                val primary = MaterialTheme.colorScheme.primary
                val quiet = primary.copy(alpha = 0.45f)
                val empty = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
                // Count is at least 1 inside this branch, which the slot width and the tap clamp
                // below both rely on.
                val count = history.days.size

                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        // A tap picks the bar under it; tapping the picked bar
                        // again clears the pick.
                        .pointerInput(history) {
                            // The tap position maps to a slot index. For example, width 300, count
                            // 30 and a tap at x 155 give 155/300·30 = 15.5, which truncates to 15.
                            // The clamp catches a tap exactly at the right edge, which would give
                            // 30.
                            detectTapGestures { offset ->
                                val tapped = (offset.x / size.width * count).toInt().coerceIn(0, count - 1)
                                selected = if (selected == tapped) null else tapped
                            }
                        },
                ) {
                    // For example, width 300 with 30 days gives a slot of 10 and a bar of 6.2, and
                    // each bar starts 1.9 into its slot.
                    val slot = size.width / count
                    // The bar fills 62% of its slot, leaving a gap between days.
                    val bar = (slot * 0.62f).coerceAtLeast(2f)
                    // Levels 0, 1 and 2 put guide lines at the top, the middle and the baseline.
                    repeat(3) { level ->
                        val y = size.height * level / 2f
                        drawLine(empty, Offset(0f, y), Offset(size.width, y), strokeWidth = 2f)
                    }
                    history.days.forEachIndexed { index, entry ->
                        val height = size.height * (entry.bytes / max)
                        val left = index * slot + (slot - bar) / 2f
                        // With nothing selected, the peak is matched by identity, so only that
                        // exact entry is highlighted and not other days with equal bytes.
                        val isPick = selected == index || (selected == null && entry === history.peak)
                        if (entry.bytes > 0L) {
                            // Picked and peak days get a brighter gradient.
                            val gradient =
                                if (isPick) listOf(Color.White, primary) else listOf(primary, quiet)
                            // Tiny non-zero days are raised to 4 px so they stay visible. The top
                            // is computed from the same raised height, so the bar stays on the
                            // baseline.
                            drawRoundRect(
                                brush = Brush.verticalGradient(gradient),
                                topLeft = Offset(left, size.height - height.coerceAtLeast(4f)),
                                size = Size(bar, height.coerceAtLeast(4f)),
                                cornerRadius = CornerRadius(bar / 2.5f),
                            )
                        } else {
                            // Days with no traffic get a dash on the baseline.
                            drawLine(
                                empty,
                                start = Offset(left, size.height - 2f),
                                end = Offset(left + bar, size.height - 2f),
                                strokeWidth = 4f,
                                cap = StrokeCap.Round,
                            )
                        }
                    }
                }
                // The dates of the first and last entries label the two ends of the chart.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(
                        text = axisFormat.format(Date(history.days.first().day * 1000)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = axisFormat.format(Date(history.days.last().day * 1000)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Three equal-weight tiles show the total, the average and the peak. A missing peak shows as 0
 * bytes, and each size is formatted with the platform's file-size units.
 */
@Composable
private fun UsageFigures(history: UsageHistory) {
    val context = LocalContext.current
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        listOf(
            R.string.usage_total to Formatter.formatFileSize(context, history.total),
            R.string.usage_average to Formatter.formatFileSize(context, history.average),
            R.string.usage_peak to Formatter.formatFileSize(context, history.peak?.bytes ?: 0),
        ).forEach { (label, value) ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(18.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Labels sit above their figures, which stay left-to-right.
                Text(
                    text = stringResource(label),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Ltr {
                    Text(value, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
