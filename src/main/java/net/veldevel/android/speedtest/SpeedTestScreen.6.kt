/*
 * Renders the body of the speed test card from a SpeedTestView and caller-owned state holders,
 * reading and writing them only through the helper functions. A history toggle reveals one row per
 * stored result, each showing its date and a download rate. Row taps write into selectedId, while
 * removal and clearing go out through the onSelect and onClearHistory callbacks.
 */
package net.veldevel.android.speedtest

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.veldevel.android.R
import org.json.JSONObject

// Content of the speed test screen's result card: the history list,
// its selection buttons and the rate labels. Helpers used below,
// declared elsewhere in this file:
// internal fun isHistoryShown(state: MutableState<Boolean>): Boolean
// internal fun setHistoryShown(state: MutableState<Boolean>, value: Boolean)
// internal fun setSelectedId(selectedId: MutableState<String>, id: String)
// internal fun resetHistory(onClear: () -> Unit, selectedId: MutableState<String>)
// internal fun clearSelection(selectedId: MutableState<String>)
// private fun JSONObject?.optRate(key: String): Double?
// @Composable fun formattedUnit(value: Double, unitId: Int): String
// @Composable private fun date(result: JSONObject): String?
@Composable
private fun ColumnScope.SpeedTestCardContent(
    historyShown: MutableState<Boolean>,
    view: SpeedTestView,
    selectedId: MutableState<String>,
    onClearHistory: () -> Unit,
    latest: JSONObject?,
    onSelect: (String) -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The toggle reads the current flag through isHistoryShown and writes back its negation,
        // so each tap flips the history between shown and hidden.
        TextButton(onClick = { setHistoryShown(historyShown, !isHistoryShown(historyShown)) }) { Text(stringResource(R.string.speed_test_history)) }
        // The rows, the clear button and the clear-selection button are all composed only while
        // the history flag is true.
        if (isHistoryShown(historyShown)) {
            // With an empty history, only this message appears: the loop below draws nothing and
            // the clear button stays hidden.
            if (view.history.isEmpty()) {
                Text(stringResource(R.string.speed_test_empty))
            }
            view.history.forEach { item ->
                val id = item.optString("id")
                // The weight on the first button lets it fill the row's leftover width, so the
                // remove button keeps its natural size at the end.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Selection is disabled while a test is running, so selectedId cannot change
                    // mid-run.
                    TextButton(
                        modifier = Modifier.weight(1f),
                        enabled = !view.running,
                        onClick = { setSelectedId(selectedId, id) }
                    ) {
                        // Prefer the tunnel rate, then the direct one, then a top-level rate.
                        val d = item.optJSONObject("tunnel").optRate("download")
                            ?: item.optJSONObject("direct").optRate("download")
                            ?: item.optRate("download")
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Text(date(item) ?: stringResource(R.string.speed_test_unavailable))
                            // If none of the three lookups yields a value, d is null and the row
                            // shows only its date; a direct download of 12.5 with no tunnel entry
                            // would be formatted with the Mbps unit.
                            if (d != null) Text(formattedUnit(d, R.string.speed_test_mbps), style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    // Passes this row's id to onSelect.
                    TextButton(onClick = { onSelect(id) }) { Text(stringResource(R.string.speed_test_remove)) }
                }
            }
            // resetHistory receives both the clear callback and the selection state.
            if (view.history.isNotEmpty()) TextButton(onClick = { resetHistory(onClearHistory, selectedId) }) { Text(stringResource(R.string.speed_test_clear)) }
            // This button appears only when latest is non-null.
            if (latest != null) TextButton(onClick = { clearSelection(selectedId) }) { Text(stringResource(R.string.speed_test_clear_selection)) }
        }
    }
}
