/*
 * Compose pieces of a speed test screen that compare a direct run with a tunnel run. The start
 * button label depends on whether a result exists. Results are shown as cards in a row or a
 * column, depending on available width and on which results are present. A summary then shows
 * either a note that the runs cannot be compared or a list of signed percentage differences.
 */
package net.veldevel.android.speedtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import net.veldevel.android.R
import org.json.JSONObject

@Composable
fun RowScope.StartButtonLabel(view: SpeedTestView) {
    // The label stays on the start text until view.result is non-null, then switches to the repeat
    // text.
    Text(stringResource(if (view.result == null) R.string.speed_test_start else R.string.speed_test_again))
}

@Composable
fun BoxWithConstraintsScope.SpeedTestResults(
    direct: JSONObject?,
    tunnel: JSONObject?,
    view: SpeedTestView,
    comparable: Boolean,
    difference: Double,
) {
    // While running with neither result yet, the direct card is hidden.
    val showDirect = direct != null || tunnel != null || !view.running
    // When comparable is true the tunnel card never appears, so the side-by-side row is only used
    // for incomparable runs.
    val showTunnel = !comparable && (tunnel != null || !view.running)
    // A direct-unavailable note appears only when the tunnel side produced a result but the direct
    // side did not.
    val directMessage = if (direct == null && tunnel != null) R.string.speed_test_direct_unavailable else null
    val tunnelMessage = if (!view.running && tunnel == null) R.string.speed_test_tunnel_unavailable else null
    // Side by side only when both cards are shown and there is enough width
    if (maxWidth >= 400.dp && showDirect && showTunnel) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) on both cards splits the row width equally.
            ResultCard(direct, tunnel = false, difference, Modifier.weight(1f), directMessage)
            ResultCard(tunnel, tunnel = true, difference, Modifier.weight(1f), tunnelMessage)
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            if (showDirect) ResultCard(direct, tunnel = false, difference, Modifier.fillMaxWidth(), directMessage)
            if (showTunnel) ResultCard(tunnel, tunnel = true, difference, Modifier.fillMaxWidth(), tunnelMessage)
        }
    }
}

@Composable
fun ColumnScope.ComparisonSummary(comparable: Boolean, metrics: List<Pair<Int, Double>>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        if (!comparable) {
            Text(stringResource(R.string.speed_test_incomparable))
        } else {
            Text(stringResource(R.string.speed_test_difference), style = MaterialTheme.typography.titleMedium)
            metrics.forEach { (label, percent) ->
                val formatter = NumberFormat.getPercentInstance(LocalConfiguration.current.locales[0]).apply { maximumFractionDigits = 1 }
                // Percent formatting multiplies by 100, so 12.34 becomes 0.1234 and shows as
                // "+12.3%". Negatives get their sign from the formatter, and zero has no sign.
                Metric(label, (if (percent > 0) "+" else "") + formatter.format(percent / 100))
            }
        }
    }
}
