/*
 * The speed test tab. SpeedTestScreen builds the page from one SpeedTestView snapshot and a few
 * screen-owned state holders: the chosen mode, the chosen provider URL, the consent and save
 * flags, the provider menu, the shown history entry and the details and history toggles. The
 * control card holds the two dials, the phase, mode chips, the provider picker, the quota line,
 * consent and save, and the start or stop button. Below it come the result cards, the VPN/direct
 * comparison, the speed chart, the result details and the history. Starting, cancelling, removing
 * and clearing go out through the callbacks, and the caller feeds the results back in a new view.
 * The sections after the entry were separate numbered pieces of this file.
 */
package net.veldevel.android.speedtest

import android.os.SystemClock
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.text.NumberFormat
import java.time.Instant
import java.util.Date
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.min
import net.veldevel.android.R
import net.veldevel.android.SangTheme
import net.veldevel.android.ThemePreviews
import net.veldevel.android.vpn.ConnectionMethod
import net.veldevel.policy.WayIn
import org.json.JSONObject

/**
 * Without a subscription only direct-only providers can be chosen; picking another one asks for a
 * subscription through onSubscriptionRequired. onStart receives the mode, the consent and save
 * flags and the provider URL, in that order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeedTestScreen(
    view: SpeedTestView,
    onStart: (
        mode: SpeedMode,
        consent: Boolean,
        save: Boolean,
        providerUrl: String
    ) -> Unit = { _, _, _, _ -> },
    onCancel: () -> Unit = {},
    onRemove: (String) -> Unit = {},
    onClear: () -> Unit = {},
    subscribed: Boolean = true,
    onSubscriptionRequired: () -> Unit = {}
) {
    val scheme = MaterialTheme.colorScheme
    val selectedMode = remember { modeState() }
    // Null is the automatic choice.
    val selectedUrl = remember { labelState() }
    val menuExpanded = remember { expandedState() }
    val consent = remember { flagState() }
    val save = remember { selectedState() }
    val message = remember { textState() }
    val historyShown = remember { visibleState() }
    val detailsShown = remember { expandedState() }
    // Id of the history entry shown in place of the live result; empty shows view.result.
    val selectedId = remember { mutableStateOf("") }
    // The automatic choice is the first provider the account may use; a saved URL only counts
    // while its provider is still listed and allowed.
    val autoProvider = view.providers.firstOrNull { subscribed || it.directOnly }
    val chosenProvider = view.providers.firstOrNull { it.url == readLabel(selectedUrl) && (subscribed || it.directOnly) }
    val provider = chosenProvider ?: autoProvider
    val defaultProviderName = autoProvider?.let { stringResource(R.string.speed_test_auto_option, it.name) } ?: stringResource(R.string.speed_test_auto)
    // Looked up fresh each time, so a removed entry turns the screen back to the live result.
    val selected = view.history.firstOrNull { it.optString("id") == selectedId.value }
    val result = selected ?: view.result
    val direct = result?.optJSONObject("direct")
    val tunnel = result?.optJSONObject("tunnel")
    // A selected history entry replays its stored samples; a missing number comes back from
    // optDouble as NaN and drops that sample.
    val samples = selected?.optJSONArray("samples")
        ?.let { items -> List(items.length()) { index -> items.optJSONObject(index)?.let { json -> SpeedSample(json.optString("phase"), json.optDouble("seconds"), json.optDouble("mbps"), json.optString("route", "direct"), json.optNumber("phaseSeconds")).takeIf { it.seconds.isFinite() && it.mbps.isFinite() } } }.filterNotNull() }
        ?: view.samples
    // During a run the route being measured decides; afterwards the tunnel is preferred as soon as
    // it has either rate, else the direct route.
    val route = if (view.running) view.route else if (tunnel.optRate("download") != null || tunnel.optRate("upload") != null) "tunnel" else "direct"
    val routeData = (if (route == "tunnel") tunnel else direct) ?: JSONObject()
    val download = liveRate(view, samples, routeData, route, "download")
    val upload = liveRate(view, samples, routeData, route, "upload")
    // One shared scale for the result bars, 1.0 when nothing is measured.
    val maximum = listOf(direct.optRate("download"), direct.optRate("upload"), tunnel.optRate("download"), tunnel.optRate("upload"))
        .maxOf { it ?: 0.0 }.takeIf { it > 0.0 } ?: 1.0
    val comparable = result?.optBoolean("sameEndpoint") == true
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    SpeedDial(R.string.speed_test_download, download, speedCeiling("download", download, samples), SpeedDialTone.DOWNLOAD, view.running && view.phase == "download", Modifier.weight(1f))
                    SpeedDial(R.string.speed_test_upload, upload, speedCeiling("upload", upload, samples), SpeedDialTone.UPLOAD, view.running && view.phase == "upload", Modifier.weight(1f))
                }
                Surface(shape = MaterialTheme.shapes.extraLarge, color = scheme.secondaryContainer, contentColor = scheme.onSecondaryContainer) {
                    PhaseText(view.phase)
                }
                if (view.running && view.retry > 0) {
                    Text(
                        stringResource(R.string.speed_test_retrying, speedNumber(view.retry.toDouble(), 0), speedNumber(SPEED_RETRIES.toDouble(), 0)),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                readText(message)?.let { Text(it, color = scheme.error) }
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SpeedMode.entries.forEach { mode ->
                        FilterChip(
                            selected = readMode(selectedMode) == mode,
                            onClick = { onModeSelected(mode, selectedMode) },
                            label = { ModeText(mode) },
                            modifier = Modifier.weight(1f),
                            enabled = !view.running
                        )
                    }
                }
                Text(
                    stringResource(R.string.speed_test_budget, speedNumber(readMode(selectedMode).megabytes.toDouble(), 0)),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                ExposedDropdownMenuBox(
                    expanded = isExpanded(menuExpanded) && !view.running,
                    onExpandedChange = { onProviderMenuExpandedChange(view, menuExpanded, it) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    ProviderDropdown(chosenProvider, defaultProviderName, view, scheme, menuExpanded, subscribed, selectedUrl, onSubscriptionRequired)
                }
                // The quota line is shown for node providers once the server reported a quota.
                if (provider?.nodeId != null) view.quota?.let { quota ->
                    Text(
                        if (quota.freeRemaining > 0) stringResource(R.string.speed_test_quota_remaining, speedNumber(quota.freeRemaining.toDouble(), 0), speedNumber(quota.freeLimit.toDouble(), 0))
                        else stringResource(R.string.speed_test_quota_metered, speedNumber(ceil((quota.resetsAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L) / 60_000.0), 0)),
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (provider == null) Text(stringResource(R.string.speed_test_no_provider))
                else CheckLine(isSelected(consent), !view.running, { onConsentChange(consent, it) }, stringResource(R.string.speed_test_consent, provider.name))
                CheckLine(isSelected(save), !view.running, { onSaveChange(save, it) }, stringResource(R.string.speed_test_save))
                if (view.running) {
                    OutlinedButton(onCancel, Modifier.fillMaxWidth()) { Text(stringResource(R.string.speed_test_stop)) }
                } else {
                    // Starting clears the shown history entry, so the screen follows the new run.
                    Button(
                        onClick = {
                            clearState(selectedId)
                            onStartClick(provider, message, onStart, selectedMode, consent, save)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isSelected(consent) && provider != null
                    ) { StartButtonLabel(view) }
                }
            }
        }
        if (result != null) {
            BoxWithConstraints(Modifier.fillMaxWidth()) { SpeedTestResults(direct, tunnel, view, maximum) }
            // Only results holding both routes can be compared; missing delta keys are skipped.
            if (direct != null && tunnel != null) Card(Modifier.fillMaxWidth()) {
                val delta = result.optJSONObject("delta")
                ComparisonSummary(
                    comparable,
                    listOf(
                        "download" to R.string.speed_test_download,
                        "upload" to R.string.speed_test_upload,
                        "latency" to R.string.speed_test_latency
                    ).mapNotNull { (key, label) -> delta.optNumber(key)?.let { label to it } }
                )
            }
        }
        SpeedChart(samples)
        if (result != null) Card(Modifier.fillMaxWidth()) { SpeedTestContent(detailsShown, result) }
        Card(Modifier.fillMaxWidth()) { SpeedTestCardContent(historyShown, view, selectedId, onClear, selected, onRemove) }
        Spacer(Modifier.height(8.dp))
    }
}

/*
 * Creates Compose state holders with fixed defaults, exposes small read and write helpers over
 * them, and computes a live transfer rate. Each state factory returns a new holder on every call,
 * so a caller must keep the returned holder and pass that same object to its read and set helpers.
 * liveRate chooses its source from the view's running flag: recent matching samples while a test
 * runs, the JSON data otherwise.
 */
/**
 * Defaults are false for the boolean holders, STANDARD for the mode and null for the text and
 * label.
 */
private fun selectedState(): MutableState<Boolean> = mutableStateOf(false)

private fun isSelected(state: MutableState<Boolean>): Boolean = state.value

private fun setSelected(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun ignoreModeChange(selectedMode: SpeedMode, flag: Boolean, isoEnabled: Boolean, result: String) {
}

private fun onDismissed() {
}

private fun onTextChanged(it: String) {
}

private fun modeState(): MutableState<SpeedMode> = mutableStateOf(SpeedMode.STANDARD)

private fun readMode(state: MutableState<SpeedMode>): SpeedMode = state.value

private fun textState(): MutableState<String?> = mutableStateOf(null)

private fun readText(state: MutableState<String?>): String? = state.value

private fun flagState(): MutableState<Boolean> = mutableStateOf(false)

private fun isRunning(state: MutableState<Boolean>): Boolean = state.value

private fun setRunning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onConfirm() {
}

private fun isEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onRetry() {
}

private fun visibleState(): MutableState<Boolean> = mutableStateOf(false)

private fun isVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun labelState(): MutableState<String?> = mutableStateOf(null)

private fun readLabel(state: MutableState<String?>): String? = state.value

private fun expandedState(): MutableState<Boolean> = mutableStateOf(false)

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * While view.running is true, the result comes only from samples and never falls back to data,
 * even when nothing matches.
 */
private fun liveRate(view: SpeedTestView, samples: List<SpeedSample>, data: JSONObject, route: String?, phase: String): Double? {
    // Example: matching samples of 10, 20, 30 and 40 mbps give (20+30+40)/3 = 30.0. With no match,
    // ifEmpty returns null instead of the NaN that average() gives for an empty list. A null route
    // matches only samples whose route is null.
    if (view.running) {
        // While running, average the last three samples of this route and phase.
        return samples.filter { it.route == route && it.phase == phase }.takeLast(3)
            .ifEmpty { null }?.map { it.mbps }?.average()
    }
    // Reached only when the view is not running. The lookup is keyed by phase alone, so route
    // plays no part here.
    return data.optRate(phase)
}

/*
 * Builds parts of a speed test screen in Jetpack Compose: a phase label, a mode label, a provider
 * dropdown, and plain handlers that write into MutableState holders supplied by the caller. None
 * of these functions own state; they only read or assign the holders they are given. The
 * composables read view.running to lock the controls while a test is in progress. A provider
 * choice in the dropdown is written to selectedUrl, and onStartClick reads selectedProvider and
 * the consent and save flags to call onStart.
 */
// Current test phase, announced politely to accessibility services when it changes.
@Composable
private fun PhaseText(phaseName: String) {
    // Because stringResource takes this value, phaseLabel must return a string resource id for the
    // phase name.
    val label = phaseLabel(phaseName)
    Text(
        text = stringResource(label),
        style = MaterialTheme.typography.labelLarge,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .semantics(mergeDescendants = false) {
                // Polite makes accessibility services announce the new phase after their current
                // speech rather than interrupting it; mergeDescendants = false keeps this node
                // separate from its parent.
                liveRegion = LiveRegionMode.Polite
            }
    )
}

internal fun onModeSelected(mode: SpeedMode, selectedMode: MutableState<SpeedMode>) {
    selectedMode.value = mode
}

@Composable private fun ModeText(mode: SpeedMode) {
    Text(stringResource(modeLabel(mode)))
}

// The provider menu stays closed while a test is running.
internal fun onProviderMenuExpandedChange(view: SpeedTestView, menuExpanded: MutableState<Boolean>, expanded: Boolean) {
    // A request to open is ignored during a test, so expanded = true with running = true stores
    // false.
    menuExpanded.value = expanded && !view.running
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.ProviderDropdown(
    selectedProvider: SpeedProvider?,
    defaultProviderName: String,
    view: SpeedTestView,
    scheme: ColorScheme,
    menuExpanded: MutableState<Boolean>,
    subscribed: Boolean,
    selectedUrl: MutableState<String?>,
    onSubscriptionRequired: () -> Unit,
) {
    // With no selected provider, the field shows the default provider name instead.
    val selected = selectedProvider?.name ?: defaultProviderName
    // The field is read-only with an empty onValueChange, so it only displays the choice; the
    // PrimaryNotEditable anchor opens the menu on tap and is disabled while running.
    OutlinedTextField(
        value = selected,
        onValueChange = {},
        readOnly = true,
        enabled = !view.running,
        singleLine = true,
        label = { Text(text = stringResource(R.string.in_label_server_provider)) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuExpanded.value) },
        colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = !view.running).fillMaxWidth(),
    )

    // This rechecks running so the menu stays hidden during a test even if menuExpanded is still
    // true.
    ExposedDropdownMenu(
        expanded = menuExpanded.value && !view.running,
        onDismissRequest = { menuExpanded.value = false },
        shape = MaterialTheme.shapes.medium,
        containerColor = scheme.surfaceContainerHigh,
    ) {
        // The default entry stores a null URL and is offered only with a subscription.
        if (subscribed) {
            DropdownMenuItem(
                text = { Text(defaultProviderName) },
                contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                onClick = {
                    selectedUrl.value = null
                    menuExpanded.value = false
                },
            )
        }
        view.providers.forEach { provider ->
            val disabled = !subscribed && !provider.directOnly
            DropdownMenuItem(
                text = { Text(provider.name) },
                contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                trailingIcon = if (disabled) {
                    {
                        val icon = ImageVector.vectorResource(R.drawable.ic_direct_only)
                        Icon(
                            imageVector = icon,
                            contentDescription = stringResource(R.string.dsc_direct_only),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    null
                },
                onClick = {
                    menuExpanded.value = false
                    if (subscribed || provider.directOnly) {
                        selectedUrl.value = provider.url
                    } else {
                        onSubscriptionRequired()
                    }
                },
            )
        }
    }
}

internal fun onConsentChange(consent: MutableState<Boolean>, checked: Boolean) {
    consent.value = checked
}

internal fun onSaveChange(save: MutableState<Boolean>, checked: Boolean) {
    save.value = checked
}

// Clears the previous message, starts a test against the selected provider (if any)
// and resets the consent afterwards.
internal fun onStartClick(
    selectedProvider: SpeedProvider?,
    message: MutableState<String?>,
    onStart: (SpeedMode, Boolean, Boolean, String) -> Unit,
    selectedMode: MutableState<SpeedMode>,
    consent: MutableState<Boolean>,
    save: MutableState<Boolean>,
) {
    // The old message is cleared even when no provider is selected, and in that case onStart is
    // not called.
    message.value = null
    if (selectedProvider != null) {
        onStart(selectedMode.value, consent.value, save.value, selectedProvider.url)
    }
    // Only the consent is reset, whether or not a test was started; the save option keeps its
    // value.
    consent.value = false
}

/*
 * Compose pieces of a speed test screen that compare a direct run with a tunnel run. The start
 * button label depends on whether a result exists. Results are shown as cards in a row or a
 * column, depending on available width and on which results are present. A summary then shows
 * either a note that the runs cannot be compared or a list of signed percentage differences.
 */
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
    maximum: Double,
) {
    // While running with neither result yet, the direct card is hidden.
    val showDirect = direct != null || tunnel != null || !view.running
    // While running with no tunnel result yet, the tunnel card is hidden.
    val showTunnel = tunnel != null || !view.running
    // A direct-unavailable note appears only when the tunnel side produced a result but the direct
    // side did not.
    val directMessage = if (direct == null && tunnel != null) R.string.speed_test_direct_unavailable else null
    val tunnelMessage = if (!view.running && tunnel == null) R.string.speed_test_tunnel_unavailable else null
    // Side by side only when both cards are shown and there is enough width
    if (maxWidth >= 400.dp && showDirect && showTunnel) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) on both cards splits the row width equally.
            ResultCard(direct, vpn = false, maximum, Modifier.weight(1f), directMessage)
            ResultCard(tunnel, vpn = true, maximum, Modifier.weight(1f), tunnelMessage)
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            if (showDirect) ResultCard(direct, vpn = false, maximum, Modifier.fillMaxWidth(), directMessage)
            if (showTunnel) ResultCard(tunnel, vpn = true, maximum, Modifier.fillMaxWidth(), tunnelMessage)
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

/*
 * Renders the body of the speed test card from a SpeedTestView and caller-owned state holders,
 * reading and writing them only through the helper functions. A history toggle reveals one row per
 * stored result, each showing its date and a download rate. Row taps write into selectedId, while
 * removal and clearing go out through the onRemove and onClearHistory callbacks.
 */
// Content of the speed test screen's result card: the history list,
// its selection buttons and the rate labels. Helpers used below,
// declared elsewhere in this file:
// private fun isVisible(state: MutableState<Boolean>): Boolean
// private fun setVisible(state: MutableState<Boolean>, value: Boolean)
// private fun assignState(state: MutableState<String>, value: String?)
// private fun clearStateAndInvoke(function: () -> Unit, state: MutableState<String>)
// private fun clearState(state: MutableState<String>)
// private fun JSONObject?.optRate(key: String): Double?
// @Composable fun formattedUnit(value: Double, unitId: Int): String
// @Composable private fun date(result: JSONObject): String?
@Composable
private fun ColumnScope.SpeedTestCardContent(
    historyShown: MutableState<Boolean>,
    view: SpeedTestView,
    selectedId: MutableState<String>,
    onClearHistory: () -> Unit,
    selected: JSONObject?,
    onRemove: (String) -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The toggle reads the current flag through isVisible and writes back its negation,
        // so each tap flips the history between shown and hidden.
        TextButton(onClick = { setVisible(historyShown, !isVisible(historyShown)) }) { Text(stringResource(R.string.speed_test_history)) }
        // The rows, the clear button and the clear-selection button are all composed only while
        // the history flag is true.
        if (isVisible(historyShown)) {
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
                        onClick = { assignState(selectedId, id) }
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
                    // Passes this row's id to onRemove.
                    TextButton(onClick = { onRemove(id) }) { Text(stringResource(R.string.speed_test_remove)) }
                }
            }
            // clearStateAndInvoke receives both the clear callback and the selection state.
            if (view.history.isNotEmpty()) TextButton(onClick = { clearStateAndInvoke(onClearHistory, selectedId) }) { Text(stringResource(R.string.speed_test_clear)) }
            // This button appears only when selected is non-null.
            if (selected != null) TextButton(onClick = { clearState(selectedId) }) { Text(stringResource(R.string.speed_test_clear_selection)) }
        }
    }
}

/*
 * Draws parts of a speed test screen: a full-width checkbox row and a card that summarises one
 * result held as a JSONObject. ResultCard reads the download, upload, idle, jitter, endpoint and
 * reason fields and passes them to the metric helpers, so a null result still draws every row with
 * null values. The two state helpers pass null to assignState, and the second then runs a
 * callback.
 */
/**
 * Null stands for no selection and is stored as the empty id, which matches no history entry.
 */
private fun assignState(state: MutableState<String>, value: String?) {
    state.value = value.orEmpty()
}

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
            RateMetric(R.string.speed_test_download, result.optRate("download"), vpn, maximum)
            RateMetric(R.string.speed_test_upload, result.optRate("upload"), vpn, maximum)
            Metric(
                R.string.speed_test_latency,
                result.optNumber("idle")?.let { formattedUnit(it / 1e6, R.string.speed_test_ms) },
            )
            Metric(
                R.string.speed_test_jitter,
                result.optNumber("jitter")?.let { formattedUnit(it / 1e6, R.string.speed_test_ms) },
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

/*
 * Reads speed-test figures from JSON and shows them as locale-formatted, labeled rows in Compose.
 * Numbers are accepted only when finite. Rates get extra fraction digits when they are small, and
 * a rate row also draws a bar scaled against a maximum. Modes and phase strings map to string
 * resources, and any phase not listed falls back to a generic failure text.
 */
/**
 * The bar fills mbps divided by maximum, clamped to 0..1. For example, 45 of 100 gives 0.45 and
 * 150 of 100 gives a full bar. The bar appears only when the rate is known, and it uses the
 * primary color only when vpn is true.
 */
@Composable
private fun RateMetric(label: Int,mbps:Double?,vpn:Boolean,maximum:Double){val value=mbps?.let{formattedUnit(it,R.string.speed_test_mbps)};Metric(label,value);if(mbps!=null)LinearProgressIndicator(progress={(mbps/maximum).coerceIn(0.0,1.0).toFloat()},modifier=Modifier.fillMaxWidth(),color=if(vpn)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)}
/**
 * The label takes all spare width, so the value sits at the end of the row. A null value shows the
 * unavailable text. Content text direction lets the value follow its own characters rather than
 * the layout direction.
 */
@Composable
private fun Metric(label:Int,value:String?) = Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){Text(stringResource(label),Modifier.weight(1f));Text(value?:stringResource(R.string.speed_test_unavailable),style=TextStyle(textDirection=TextDirection.Content))}
// Missing or non-numeric values come back as NaN and fail the finite check.
private fun JSONObject?.optNumber(key:String):Double?=this?.optDouble(key)?.takeIf{abs(it)<=Double.MAX_VALUE}
/**
 * A missing nested object gives a null receiver, so optNumber returns null instead of throwing.
 */
private fun JSONObject?.optRate(key:String):Double?=this?.optJSONObject(key).optNumber("Mbps")
// Small rates get enough fraction digits to show their first significant digit, up to six.
fun rateDigits(value:Double):Int=if(value>0&&value<0.1)min(6,ceil(-log10(value)).toInt()+1)else 1
/**
 * Uses the first configured locale. The digit count only caps the fraction, so 12.0 prints as 12.
 */
@Composable
fun speedNumber(value:Double,digits:Int=1):String=NumberFormat.getNumberInstance(LocalConfiguration.current.locales[0]).apply{maximumFractionDigits=digits}.format(value)
/**
 * Only Mbps values use rateDigits. For 0.034, -log10 is about 1.47, the ceiling is 2, and adding
 * one gives 3 digits, so it prints as 0.034. Other units keep one digit.
 */
@Composable
fun formattedUnit(value:Double,unit:Int):String=speedNumber(value,if(unit==R.string.speed_test_mbps)rateDigits(value)else 1)+" "+stringResource(unit)
@Composable
private fun date(obj:JSONObject):String?{val locale=LocalConfiguration.current.locales[0]
// A missing "started" key, or a string that is not an ISO-8601 instant, throws, and runCatching
// turns that into null. The format is a medium date with a short time in the configured locale.
return runCatching{DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT,locale).format(Date.from(Instant.parse(obj.getString("started"))))}.getOrNull()}
/**
 * The when covers every SpeedMode, so adding a mode requires a new branch here.
 */
private fun modeLabel(mode:SpeedMode)=when(mode){SpeedMode.QUICK->R.string.speed_test_quick;SpeedMode.STANDARD->R.string.speed_test_standard;SpeedMode.ADVANCED->R.string.speed_test_advanced}
/**
 * The direct route, dial and auth failures share one message. Any unrecognized phase string gets
 * the generic failed text, so a new phase needs its own branch to show specific wording.
 */
private fun phaseLabel(phase:String)=when(phase){"preparing"->R.string.speed_test_preparing;"policy"->R.string.speed_test_policy;"policy_pending"->R.string.speed_test_policy_pending;"ready"->R.string.speed_test_ready;"vpn_starting"->R.string.speed_test_vpn_starting;"routing_rules"->R.string.speed_test_routing_rules;"finding"->R.string.speed_test_finding;"directRouteFailed"->R.string.speed_test_provider_route_failed;"directDialFailed"->R.string.speed_test_provider_route_failed;"providerTLSFailed"->R.string.speed_test_provider_tls_failed;"directAuthFailed"->R.string.speed_test_provider_route_failed;"providerResponseFailed"->R.string.speed_test_provider_response_failed;"latency"->R.string.speed_test_latency;"download"->R.string.speed_test_download;"upload"->R.string.speed_test_upload;"partial"->R.string.speed_test_partial;"no_network"->R.string.speed_test_no_network;"timeout"->R.string.speed_test_timeout;"cancelled"->R.string.speed_test_cancelled;"limited"->R.string.speed_test_limited;"network"->R.string.speed_test_network;"quota"->R.string.speed_test_quota_failed;"organization"->R.string.speed_test_organization;"unreachable"->R.string.speed_test_unreachable;"other_vpn"->R.string.speed_test_other_vpn;"lockdown"->R.string.speed_test_lockdown;"tunnel_unavailable"->R.string.speed_test_tunnel_unavailable;"account_changed"->R.string.speed_test_account_changed;"completed"->R.string.speed_test_completed;else->R.string.speed_test_failed}
@ThemePreviews
@Composable
private fun SpeedTestPreview() = SangTheme { SpeedTestScreen(SpeedTestView(providers = listOf(SpeedProvider.cloudflare))) }

/*
 * Renders the details of one speed-test result, held as a JSON object, inside a collapsible
 * column. A toggle button flips a shared boolean state. Only while that state is true are the
 * metric rows built from the object's fields, in a fixed order. A missing field still produces its
 * row, with null passed to Metric as the value.
 */
// Column of speed-test details: a toggle button and, when expanded, the metric rows.
@Composable
private fun ColumnScope.SpeedTestContent(state: MutableState<Boolean>, result: JSONObject) {
	Column(
		modifier = Modifier.padding(all = 16.dp),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start,
	) {
		// Toggling reads and writes the caller-owned state, so the expansion flag lives outside
		// this composable.
		TextButton(onClick = { setExpanded(state, !isExpanded(state)) }) {
			Icon(imageVector = Icons.Filled.Info, contentDescription = null)
		}

		if (isExpanded(state)) {
			result.optJSONObject("endpoint").let {
				// An empty Provider becomes null, and so does any value when the endpoint object
				// is missing.
				Metric(R.string.speed_test_provider, it?.optString("Provider")?.ifEmpty { null })

				// When Location is empty, the endpoint's ID is shown instead.
				Metric(R.string.speed_test_endpoint, it?.optString("Location")?.ifEmpty { it?.optString("ID") })
			}
			Metric(R.string.speed_test_date, date(result))
			Metric(R.string.speed_test_server, result.optString("server").ifEmpty { null })
			// The protocol text is matched against WayIn entry names ignoring case, so lowercase
			// text still finds an uppercase name. Blank or unmatched text yields null.
			Metric(
				R.string.speed_test_protocol,
				result.optString("protocol").takeIf { it.isNotBlank() }
					?.let { protocol -> WayIn.entries.find { it.name.equals(other = protocol, ignoreCase = true) } }
					?.let { stringResource(ConnectionMethod.of(it).title) }
			)
			// The raw payload is divided by 1,000,000 and labelled in MB, so 5,000,000 shows as 5.
			result.optNumber("payload").also {
				if (it != null) Metric(R.string.speed_test_data, formattedUnit(it / (1000.0 * 1000.0), R.string.speed_test_mb))
				else Metric(R.string.speed_test_data, null)
			}
			// The duration is divided by 1,000,000,000 and labelled in seconds, so 2,500,000,000
			// shows as 2.5.
			result.optNumber("duration").also {
				if (it != null) Metric(R.string.speed_test_duration, formattedUnit(it / (1000.0 * 1000.0 * 1000.0), R.string.speed_test_seconds))
				else Metric(R.string.speed_test_duration, null)
			}
			// Load values, like the connection timings below, are divided by 1,000,000 and
			// labelled in ms.
			result.optNumber("downloadLoad").also {
				if (it != null) Metric(R.string.speed_test_download_load, formattedUnit(it / (1000.0 * 1000.0), R.string.speed_test_ms))
				else Metric(R.string.speed_test_download_load, null)
			}
			result.optNumber("uploadLoad").also {
				if (it != null) Metric(R.string.speed_test_upload_load, formattedUnit(it / (1000.0 * 1000.0), R.string.speed_test_ms))
				else Metric(R.string.speed_test_upload_load, null)
			}
			// The DNS, TCP and TLS timings are read from the nested connection object.
			result.optJSONObject("connection").also { connection ->
				connection.optNumber("DNS").also {
					if (it != null) Metric(R.string.speed_test_dns, formattedUnit(it / (1000.0 * 1000.0), R.string.speed_test_ms))
					else Metric(R.string.speed_test_dns, null)
				}
				connection.optNumber("TCP").also {
					if (it != null) Metric(R.string.speed_test_tcp, formattedUnit(it / (1000.0 * 1000.0), R.string.speed_test_ms))
					else Metric(R.string.speed_test_tcp, null)
				}
				connection.optNumber("TLS").also {
					if (it != null) Metric(R.string.speed_test_tls, formattedUnit(it / (1000.0 * 1000.0), R.string.speed_test_ms))
					else Metric(R.string.speed_test_tls, null)
				}
			}
			// The loss row is always shown without a value.
			Metric(R.string.speed_test_loss, null)

			// The reason line appears only when the reason text is not blank, and its label comes
			// from phaseLabel.
			result.optString("reason").also {
				if (it.isNotBlank()) Text(stringResource(phaseLabel(it)))
			}
		}
	}
}
