/*
 * Renders a connection trace as a tappable card: a headline with the total time and a toggle
 * label, and, when expanded, one row per step in the order of trace.steps. The expanded flag is
 * kept in rememberSaveable state, so it survives recomposition and configuration changes. Tapping
 * anywhere in the inner column flips it. Every duration passes through the seconds helper before
 * being inserted into a string resource.
 */
package net.veldevel.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.veldevel.android.vpn.ConnectTrace
import java.util.Locale

/**
 * Locale.US keeps the decimal separator a dot on every device; for example 1234 ms gives "1.2" and
 * 0 ms gives "0.0".
 */
private fun seconds(ms: Long): String = String.format(Locale.US, "%.1f", ms / 1000.0)

/**
 * Compact card showing how long connecting took, step by step. Renders nothing until a trace
 * exists. Known step names map to string resources, others are shown as-is; numbers always LTR.
 */
@Composable
fun ConnectTraceCard(trace: ConnectTrace?) {
    // A trace with an empty step list is treated like a missing one, so no card and no saved
    // toggle state are created for it.
    if (trace == null || trace.steps.isEmpty()) return
    // Collapsed by default — the summary is the headline; details on demand.
    var showDetails by rememberSaveable { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        // The clickable modifier comes before padding, so the padded area is part of the tap
        // target too.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showDetails = !showDetails }
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The weight lets the headline take the remaining width, which pushes the toggle
                // label to the row's end.
                Text(
                    text = stringResource(R.string.trace_connected_in, seconds(trace.totalMs)),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                // The label follows the current state, offering to hide while expanded and to show
                // details while collapsed.
                Text(
                    text = stringResource(if (showDetails) R.string.trace_hide else R.string.trace_details),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            if (showDetails) {
                Spacer(Modifier.height(10.dp))
                for (step in trace.steps) {
                    // Matching is exact and case-sensitive; any other name gives null, and the raw
                    // name is shown instead.
                    val labelRes: Int? = when (step.name) {
                        "engine" -> R.string.trace_step_engine
                        "links" -> R.string.trace_step_links
                        "saved" -> R.string.trace_step_saved
                        "refresh" -> R.string.trace_step_refresh
                        else -> null
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        val stepName = labelRes?.let { stringResource(it) } ?: step.name
                        // The detail is appended after a middle dot only when it is non-empty, so
                        // step "links" with detail "2/3" shows its localized label followed by " ·
                        // 2/3".
                        val label = stepName + if (step.detail.isNotEmpty()) " · ${step.detail}" else ""
                        // Failed steps, where ok is false, are tinted with the error color;
                        // successful ones use the muted on-surface-variant color.
                        Text(
                            text = label,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            color = if (step.ok) MaterialTheme.colorScheme.onSurfaceVariant
                                    else MaterialTheme.colorScheme.error,
                        )
                        Ltr {
                            Text(
                                text = stringResource(R.string.trace_seconds, seconds(step.ms)),
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
    }
}
