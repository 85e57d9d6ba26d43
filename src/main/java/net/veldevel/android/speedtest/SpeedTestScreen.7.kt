/*
 * Draws parts of a speed test screen: a full-width checkbox row and a card that summarises one
 * result held as a JSONObject. ResultCard reads the download, upload, idle, jitter, endpoint and
 * reason fields and passes them to the metric helpers, so a null result still draws every row with
 * null values. The two state helpers pass null to assignState, and the second then runs a
 * callback.
 */
package net.veldevel.android.speedtest

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import net.veldevel.android.R
import org.json.JSONObject

private fun clearState(state: MutableState<String>) {
    assignState(state, null)
}

/**
 * The state goes to assignState before function runs, so the callback always runs after that
 * assignment.
 */
private fun clearStateAndInvoke(function: () -> Unit, state: MutableState<String>) {
    assignState(state, null)
    function()
}

@Composable
private fun CheckLine(value: Boolean, enabled: Boolean, onValue: (Boolean) -> Unit, label: String) {
    // The whole row is selectable and toggles with onValue(!value). The Checkbox below has
    // onCheckedChange set to null, so each tap is handled once, by the row. The 48dp minimum
    // height sets the size of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(
                selected = value,
                enabled = enabled,
                role = Role.Checkbox,
                onClick = { onValue(!value) },
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = value, onCheckedChange = null, enabled = enabled)
        Spacer(Modifier.width(12.dp))
        Text(text = label, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ResultCard(
    result: JSONObject?,
    vpn: Boolean,
    maximum: Double,
    modifier: Modifier,
    @StringRes note: Int?,
) {
    Card(modifier) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The vpn flag picks the title and is also passed to each rate row.
            Text(
                stringResource(if (vpn) R.string.speed_test_tunnel else R.string.speed_test_direct),
                style = MaterialTheme.typography.titleMedium,
            )
            RateMetric(R.string.speed_test_download, optRate(result, "download"), vpn, maximum)
            RateMetric(R.string.speed_test_upload, optRate(result, "upload"), vpn, maximum)
            Metric(
                R.string.speed_test_latency,
                optNumber(result, "idle")?.let { formattedUnit(it / 1e6, R.string.speed_test_ms) },
            )
            Metric(
                R.string.speed_test_jitter,
                optNumber(result, "jitter")?.let { formattedUnit(it / 1e6, R.string.speed_test_ms) },
            )
            val endpoint = result?.optJSONObject("endpoint")
            // org.json optString returns an empty string for a missing key, so a missing Provider
            // hides the line.
            val provider = endpoint?.optString("Provider").orEmpty()
            if (provider.isNotEmpty()) {
                // The ID takes the place of Location only when Location is empty, so Provider "A",
                // Location "" and ID "7" print "A · 7".
                Text(
                    "$provider · ${endpoint?.optString("Location")?.ifEmpty { endpoint?.optString("ID") } ?: ""}",
                )
            }
            // Only a non-empty reason is shown, mapped through phaseLabel to a string resource.
            val reason = result?.optString("reason").orEmpty()
            if (reason.isNotEmpty()) {
                Text(
                    stringResource(phaseLabel(reason)),
                )
            }
            if (note != null) {
                Text(stringResource(note), style = MaterialTheme.typography.bodySmall)
            }
            // Missing flows are skipped. optBoolean gives false when Sustained is absent, so that
            // flow counts as an estimate. The break keeps the estimate text to one line even when
            // both flows qualify.
            for (kind in listOf("download", "upload")) {
                val flow = result?.optJSONObject(kind) ?: continue
                if (!flow.optBoolean("Sustained")) {
                    Text(
                        stringResource(R.string.speed_test_estimate),
                    )
                    break
                }
            }
        }
    }
}
