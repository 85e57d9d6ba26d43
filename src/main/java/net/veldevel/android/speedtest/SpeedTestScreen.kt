/*
 * Builds the whole speed test screen from one SpeedTestView snapshot, plus a few saved UI
 * selections: chosen mode, chosen source URL, the history entry being viewed and the entry it is
 * compared with. Every section reads from the same derived values, so each recomposition first
 * decides what to show: the selected history entry, else the live result. From that it splits out
 * the direct and tunnel objects, takes a shared scale for the bars and parses or reuses the
 * samples. Starting, cancelling, removing and clearing go out through the callbacks, and the
 * caller feeds the results back in a new view.
 */
package net.veldevel.android.speedtest

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.veldevel.android.R
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

// Speed test screen: source and mode selection, live and stored rates, the VPN/direct
// comparison, result details and the history of earlier runs.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeedTestScreen(
    view: SpeedTestView,
    onStart: (
        mode: SpeedMode,
        auto: Boolean,
        compareTunnel: Boolean,
        sourceUrl: String
    ) -> Unit = { _, _, _, _ -> },
    onCancel: () -> Unit = {},
    onRemove: (String) -> Unit = {},
    onClear: () -> Unit = {},
    subscribed: Boolean = true,
    onSubscriptionRequired: () -> Unit = {}
) {
    // Kept across configuration changes; new runs measure both directions unless the user picks a
    // single one.
    var mode by rememberSaveable { mutableStateOf(SpeedMode.both) }
    // Null means no explicit choice, so the source falls back to sourceProvider and the run is
    // started as automatic.
    var selectedProviderUrl by rememberSaveable { mutableStateOf<String?>(null) }
    // Without a subscription only direct-only providers may be used.
    val sourceProvider = if (subscribed) view.providers.firstOrNull() else view.providers.firstOrNull { it.directOnly }
    // A saved URL only counts while its provider is still listed and allowed; if the subscription
    // lapses, a stored non-direct-only choice stops matching and the first direct-only provider
    // takes over.
    val matchedProvider = view.providers.firstOrNull { it.url == selectedProviderUrl && (subscribed || it.directOnly) }
    val selectedProvider = matchedProvider ?: sourceProvider
    // Keyed on the effective provider URL, so whenever selectedProvider changes this state is
    // created again with an empty string; Start then falls back to selectedProvider's own URL.
    var sourceUrl by rememberSaveable(selectedProvider?.url) { mutableStateOf("") }
    // Plain remember on purpose of a transient popup: the menu comes back closed after recreation.
    var sourceExpanded by remember { mutableStateOf(false) }
    var compareTunnel by rememberSaveable { mutableStateOf(true) }
    // Id of the history entry shown in place of the live result; null shows view.result.
    var selectedHistory by rememberSaveable { mutableStateOf<String?>(null) }
    // Id of a second history entry whose direct rates are subtracted from the selected entry's in
    // the comparison row.
    var compareHistory by rememberSaveable { mutableStateOf<String?>(null) }
    var showDetails by rememberSaveable { mutableStateOf(false) }
    // Looked up fresh each time, so an entry removed from history turns this back to null and the
    // screen shows the live result again.
    val selectedHistoryResult = view.history.firstOrNull { json -> json.optString("id") == selectedHistory }
    val displayResult = selectedHistoryResult ?: view.result
    val tunnelResult = displayResult?.optJSONObject("tunnel")
    // Results either nest "tunnel" and "direct" objects or are flat; a flat result with no
    // "tunnel" object is treated as the direct result itself, while one with "tunnel" but no
    // "direct" leaves this null.
    val directResult = displayResult?.optJSONObject("direct") ?: displayResult.takeIf { tunnelResult == null }
    // One shared scale for all four bars, so direct and VPN bars can be compared by length: for
    // rates 80, 20, 60 and 10 the maximum is 80 and the direct upload bar fills 0.25. Falls back
    // to 1.0 when nothing is measured, which keeps the divisions below from dividing by zero.
    val overviewMax = listOf(
        optRate(directResult, "download") ?: 0.0,
        optRate(directResult, "upload") ?: 0.0,
        optRate(tunnelResult, "download") ?: 0.0,
        optRate(tunnelResult, "upload") ?: 0.0
    ).maxOrNull()?.takeIf { it > 0.0 } ?: 1.0
    // For a selected history entry the stored samples are rebuilt; a missing number comes back
    // from optDouble as NaN and the takeIf drops that sample, and a missing route counts as
    // direct. With no selection, or an entry without a "samples" array, the live samples are used.
    val displaySamples = view.history.firstOrNull { it.optString("id") == selectedHistory }
        ?.optJSONArray("samples")
        ?.let { samples -> List(samples.length()) { index -> samples.optJSONObject(index)?.let { json -> SpeedSample(json.optString("phase"), json.optDouble("seconds"), json.optDouble("mbps"), json.optString("route", "direct"), optNumber(json, "phaseSeconds")).takeIf { it.seconds.isFinite() && it.mbps.isFinite() } } }.filterNotNull() }
        ?: view.samples
    // During a run the route being measured decides; afterwards the tunnel is preferred as soon as
    // it has either rate, else the direct route.
    val displayRoute = if (view.running) view.route else if (optRate(tunnelResult, "download") != null || optRate(tunnelResult, "upload") != null) "tunnel" else "direct"
    val displayJson = if (displayRoute == "tunnel") tunnelResult else directResult

    // While a test runs, the newest sample of the phase on the route gives the live rate; otherwise the stored result does.
    fun liveRate(current: SpeedTestView, samples: List<SpeedSample>, json: JSONObject?, route: String, key: String): Double? =
        if (current.running) samples.lastOrNull { it.phase == key && it.route == route }?.mbps else optRate(json, key)

    // Outside a run these are the stored rates of displayJson; during a run they are null until a
    // sample for that phase and route arrives.
    val liveDownload = liveRate(view, displaySamples, displayJson, displayRoute, "download")
    val liveUpload = liveRate(view, displaySamples, displayJson, displayRoute, "upload")
    // A selected entry's stored status wins over the live phase, even when that status is empty.
    val status = selectedHistoryResult?.optString("status") ?: view.phase
    val reason = displayResult?.optString("reason").orEmpty()
    // Any stored reason other than the three normal endings marks a problem; an empty reason never
    // does, and nothing is flagged while running.
    val problem = !view.running && reason.isNotEmpty() && reason !in setOf("completed", "partial", "cancelled")
    // Decides whether the VPN tile row is hidden. For the live result this follows the selected
    // provider's directOnly flag, and only when no tunnel object exists. For history the code
    // compares the direct endpoint's "Provider" field with the cloudflare provider name.
    val directOnlyResult = if (selectedHistoryResult == null) {
        selectedProvider?.directOnly == true && tunnelResult == null
    } else {
        directResult?.optJSONObject("endpoint")?.optString("Provider") == SpeedProvider.cloudflare.name
    }
    // Captured once so the summary texts below share the same scheme lookup.
    val summaryColors = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Control card: title, error or problem line, notes, live progress, then either the start
        // controls or a cancel button.
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = description(R.string.speed_test_title, view),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // Only the first true branch shows: a failed phase with an error text beats any
                // other error, and a stored problem reason shows only when view.error is blank.
                when {
                    view.phase == "failed" && view.error.isNotBlank() -> Text(description(R.string.vpn_error, view), color = summaryColors.error)
                    view.error.isNotBlank() -> Text(description(R.string.speed_test_finished, view), color = summaryColors.error)
                    problem -> Text(direct(R.string.speed_test_finished, view), color = summaryColors.error)
                }
                Text(direct(R.string.speed_test_not_mobile, view))
                Text(
                    direct(
                        when {
                            // The subscription note takes priority over the dynamic-origin note,
                            // which in turn replaces the generic data note.
                            !subscribed -> R.string.speed_test_fast_required
                            selectedProvider?.origin == "dynamic" -> R.string.speed_test_dynamic_note
                            else -> R.string.speed_test_data_note
                        },
                        view
                    ),
                    color = summaryColors.onSurfaceVariant
                )
                // The live tiles appear only once a sample exists, so a fresh run shows just the
                // spinner and status.
                if (view.running) {
                    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        // Passes the current status, which is the selected entry's status if one
                        // is selected, into the running message.
                        Text(description(R.string.speed_test_running, view, status), color = summaryColors.primary)
                    }
                    if (displaySamples.isNotEmpty()) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        StatusTile(
                            if (liveDownload == null) description(R.string.speed_test_not_measured, view) else formatRate(liveDownload),
                            description(R.string.speed_test_download, view),
                            Modifier.weight(1f),
                            live = true
                        )
                        StatusTile(
                            if (liveUpload == null) description(R.string.speed_test_not_measured, view) else formatRate(liveUpload),
                            description(R.string.speed_test_upload, view),
                            Modifier.weight(1f),
                            live = true
                        )
                    }
                }
                // Mode chips, comparison switch, start button and source picker exist only while
                // idle, so settings cannot change mid-run.
                if (!view.running) {
                    // Each mode is paired with the string resource used as its chip label.
                    val modeOptions = listOf(SpeedMode.download to R.string.speed_test_download, SpeedMode.upload to R.string.speed_test_upload, SpeedMode.both to R.string.speed_test_both)
                    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                        modeOptions.forEach { (value, label) ->
                            FilterChip(
                                selected = mode == value,
                                onClick = { mode = value },
                                label = { Text(direct(label, view)) }
                            )
                        }
                    }
                    // compareTunnel is passed to onStart; it defaults to true and survives
                    // recreation.
                    SwitchRow(
                        R.string.speed_test_vpn_vs_direct,
                        compareTunnel,
                        { compareTunnel = it },
                        view
                    )
                    // Clearing selectedHistory first makes the screen follow the new run instead
                    // of an old entry. The auto flag is true whenever no listed provider matches
                    // the saved choice.
                    Button(
                        onClick = {
                            selectedHistory = null
                            if (subscribed) onStart(mode, matchedProvider == null, compareTunnel, sourceUrl.ifBlank { selectedProvider?.url.orEmpty() }) else onSubscriptionRequired()
                        },
                        enabled = sourceUrl.isNotBlank() || selectedProvider != null,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Unsubscribed users see the subscription label, and the click routes to
                        // onSubscriptionRequired instead of onStart.
                        Text(direct(if (subscribed) R.string.speed_test_start else R.string.subscription_required, view))
                    }
                    // The toggle is ANDed with a non-empty provider list, so the menu can never
                    // open over nothing.
                    ExposedDropdownMenuBox(
                        expanded = sourceExpanded,
                        onExpandedChange = { sourceExpanded = !sourceExpanded && view.providers.isNotEmpty() },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Read-only anchor: it only shows the effective provider's label, or the
                        // manual-source text when there is none, and ignores edits.
                        OutlinedTextField(
                            value = selectedProvider?.let(view::provider) ?: direct(R.string.speed_test_manual_source, view),
                            onValueChange = {},
                            readOnly = true,
                            singleLine = true,
                            label = { Text(direct(R.string.speed_test_source, view)) },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(sourceExpanded) },
                            modifier = Modifier
                                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                                .fillMaxWidth()
                                .semantics {
                                    // Screen readers hear the field label followed by the
                                    // effective provider's name; the name part is empty when there
                                    // is no provider.
                                    contentDescription = "${view.text(R.string.speed_test_source)} ${selectedProvider?.let(view::provider).orEmpty()}"
                                }
                        )
                        ExposedDropdownMenu(sourceExpanded, { sourceExpanded = false }) {
                            // The automatic entry names the provider that automatic mode would use
                            // and resets both the saved URL and the typed source.
                            sourceProvider?.let { provider ->
                                DropdownMenuItem(
                                    text = { Text("${view.text(R.string.speed_test_auto)} – ${view.provider(provider)}") },
                                    onClick = {
                                        selectedProviderUrl = null
                                        sourceUrl = ""
                                        sourceExpanded = false
                                    }
                                )
                            }
                            // Same filter as sourceProvider, so unsubscribed users are only
                            // offered direct-only providers.
                            view.providers.filter { subscribed || it.directOnly }.forEach { provider ->
                                DropdownMenuItem(
                                    text = { Text(view.provider(provider)) },
                                    onClick = {
                                        selectedProviderUrl = provider.url
                                        sourceUrl = provider.url
                                        sourceExpanded = false
                                    }
                                )
                            }
                        }
                    }
                } else {
                    // While running this replaces all start controls.
                    Button(onCancel, Modifier.fillMaxWidth()) { Text(direct(R.string.speed_test_cancel, view)) }
                }
            }
        }

        // Widths under 430dp only tighten the gap between the rows; the tile layout stays the
        // same.
        BoxWithConstraints {
            val compact = maxWidth < 430.dp
            // Direct rates always show; the VPN row follows unless the result is direct-only.
            Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(if (compact) 6.dp else 8.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A missing rate draws an empty bar; coerceIn keeps the fraction between 0 and
                    // 1.
                    StatusTile(
                        formatRate(optRate(directResult, "download")),
                        description(R.string.speed_test_download, view),
                        Modifier.weight(1f),
                        progress = ((optRate(directResult, "download") ?: 0.0) / overviewMax).coerceIn(0.0, 1.0)
                    )
                    StatusTile(
                        formatRate(optRate(directResult, "upload")),
                        description(R.string.speed_test_upload, view),
                        Modifier.weight(1f),
                        progress = ((optRate(directResult, "upload") ?: 0.0) / overviewMax).coerceIn(0.0, 1.0)
                    )
                }
                // Hidden for direct-only results, so no empty VPN tiles appear when no tunnel run
                // was possible.
                if (!directOnlyResult) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Scaled by the same overviewMax as the direct tiles, so a VPN download of 60
                    // against a direct maximum of 80 fills 0.75.
                    StatusTile(
                        formatRate(optRate(tunnelResult, "download")),
                        direct(R.string.speed_test_vpn_download, view),
                        Modifier.weight(1f),
                        progress = ((optRate(tunnelResult, "download") ?: 0.0) / overviewMax).coerceIn(0.0, 1.0)
                    )
                    StatusTile(
                        formatRate(optRate(tunnelResult, "upload")),
                        direct(R.string.speed_test_vpn_upload, view),
                        Modifier.weight(1f),
                        progress = ((optRate(tunnelResult, "upload") ?: 0.0) / overviewMax).coerceIn(0.0, 1.0)
                    )
                }
            }
        }

        // Both objects must exist; since directResult falls back to the whole result only when
        // there is no tunnel, this is true only for results holding both.
        if (tunnelResult != null && directResult != null) {
            val delta = displayResult?.optJSONObject("delta")
            val sameEndpoint = displayResult?.optBoolean("sameEndpoint") == true
            // Keys missing from "delta", or a missing "delta" object, are skipped instead of shown
            // as zero.
            val deltaRows = listOf(
                "download" to R.string.speed_test_download,
                "upload" to R.string.speed_test_upload,
                "latency" to R.string.speed_test_latency
            ).mapNotNull { (key, label) -> optNumber(delta, key)?.let { label to it } }
            // The card is skipped only when the endpoint is the same and there are no deltas to
            // show.
            if (!sameEndpoint || deltaRows.isNotEmpty()) Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.speed_test_vpn_vs_direct), fontWeight = FontWeight.SemiBold)
                // Badge shown when both routes reached the same endpoint, which makes the numbers
                // directly comparable.
                if (sameEndpoint) Surface(
                    color = MaterialTheme.colorScheme.tertiaryContainer,
                    shape = MaterialTheme.shapes.large
                ) { Text(stringResource(R.string.speed_test_same_endpoint), Modifier.padding(horizontal = 10.dp, vertical = 6.dp), style = MaterialTheme.typography.labelMedium) }
                deltaRows.forEach { (label, value) ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(stringResource(label), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Green here means a negative rate delta or a positive latency delta;
                        // every other value, zero included, uses the error color. A download of
                        // -12.34 shows primary and a latency of -5 shows error.
                        val good = (value < 0 && label != R.string.speed_test_latency) || (value > 0 && label == R.string.speed_test_latency)
                        // Latency is in milliseconds; the other rows are in Mbps.
                        val unit = stringResource(if (label == R.string.speed_test_latency) R.string.speed_test_unit_ms else R.string.speed_test_unit_mbps)
                        // Magnitudes of 100 or more drop decimals by truncation, so 123.7 shows
                        // "+123" and -150.9 shows "-150". Smaller values keep one decimal with a
                        // dot under Locale.US, so 12.34 shows "+12.3". Only positive values get
                        // the explicit plus; negatives carry their own minus.
                        Text(
                            stringResource(R.string.speed_test_vs, (if (value > 0) "+" else "") + (if (abs(value) >= 100) value.toInt().toString() else String.format(Locale.US, "%.1f", value)) + " " + unit),
                            color = if (good) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            } }
        }

        // Charts the same samples the live tiles read, so viewing history also replays that
        // entry's curve.
        SpeedChart(displaySamples)
        // Result card for whichever result is shown; tapping its header toggles the extra notes.
        if (displayResult != null) Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), Arrangement.spacedBy(6.dp)) {
                val resultStatus = displayResult.optString("status")
                Text(
                    stringResource(R.string.speed_test_result),
                    Modifier.fillMaxWidth().clickable { showDetails = !showDetails },
                    fontWeight = FontWeight.SemiBold
                )
                // Both completed and partial runs read as finished, and any unknown status string
                // is shown as is.
                Text(
                    when (resultStatus) {
                        "completed", "partial" -> stringResource(R.string.speed_test_finished)
                        "failed" -> stringResource(R.string.vpn_error)
                        "cancelled" -> stringResource(R.string.runtime_not_running)
                        else -> resultStatus
                    },
                    color = MaterialTheme.colorScheme.secondary
                )
                // optLong yields 0 when the field is missing, so only results with a stored
                // completion time claim to be saved.
                if (displayResult.optLong("completedAtEpoch") > 0)
                    Text(stringResource(R.string.speed_test_saved), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Any non-blank partialWarning only triggers the fixed warning text; its contents
                // are not shown.
                displayResult.optString("partialWarning").takeIf { it.isNotBlank() }?.let {
                    Text(stringResource(R.string.speed_test_partial_warning), color = MaterialTheme.colorScheme.error)
                }
                // The service disclosure is limited to runs that finished, fully or in part.
                if (showDetails) {
                    Text(stringResource(R.string.speed_test_wifi_match), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(stringResource(R.string.speed_test_completed_note), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (resultStatus == "completed" || resultStatus == "partial")
                        Text(stringResource(R.string.speed_test_service_disclosure), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // History card: optional comparison row, then one row per stored run, then the clear
        // button.
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), Arrangement.spacedBy(8.dp)) {
                // Shown only after a second entry was tapped while one was selected.
                compareHistory?.let { id ->
                    val other = view.history.firstOrNull { it.optString("id") == id }
                    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                        // Subtracts the compared entry from the selected one, for example 50 minus
                        // 42 gives "+" and the formatted 8. It shows "–" when either side lacks
                        // the rate or object.
                        fun delta(path: String, field: String): String {
                            val x = optRate(selectedHistoryResult?.optJSONObject(path), field)
                            val y = optRate(other?.optJSONObject(path), field)
                            return if (x == null || y == null) "–" else (if (x - y > 0) "+" else "") + formatRate(x - y)
                        }
                        StatusTile(
                            delta("direct", "download"),
                            direct(R.string.speed_test_download, view),
                            Modifier.weight(1f)
                        )
                        StatusTile(
                            delta("direct", "upload"),
                            direct(R.string.speed_test_upload, view),
                            Modifier.weight(1f)
                        )
                    }
                }
                // The whole history section disappears when there are no stored runs.
                if (view.history.isNotEmpty()) {
                    Text(direct(R.string.speed_test_history, view), fontWeight = FontWeight.SemiBold)
                    view.history.forEach { json ->
                        val id = json.optString("id")
                        // Label order: the matching provider's name, then the raw stored URL, then
                        // the manual-source text.
                        val source = view.providers.firstOrNull { it.url == json.optString("sourceUrl") }?.let(view::provider)
                            ?: json.optString("sourceUrl").takeIf { it.isNotBlank() }
                            ?: view.text(R.string.speed_test_manual_source)
                        // Uppercased for display; an entry without vpnState shows an empty tag.
                        val vpn = json.optString("vpnState").uppercase()
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Tapping the shown entry goes back to the current result; a second entry is compared with it.
                                    if (selectedHistory == id) {
                                        // Clearing both returns to the live result and removes the
                                        // comparison row together.
                                        selectedHistory = null
                                        compareHistory = null
                                    } else if (selectedHistory == null) {
                                        // First tap on another entry while none is selected
                                        // switches the whole screen to that entry.
                                        selectedHistory = id
                                    } else {
                                        // Any later tap on a different entry replaces the
                                        // comparison target; the selection stays.
                                        compareHistory = id
                                    }
                                }
                                .padding(vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                                Text("$source – $vpn")
                                Text(
                                    json.optLong("completedAtEpoch").takeIf { it > 0 }?.let {
                                        // completedAtEpoch is in seconds, so it is multiplied by
                                        // 1000 for Date. The pattern comes from a string resource
                                        // and is formatted in the device locale; entries without
                                        // it show their raw createdAt text.
                                        SimpleDateFormat(view.text(R.string.speed_test_history_date), Locale.getDefault()).format(Date(it * 1000))
                                    } ?: json.optString("createdAt"),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // The chips prefer the tunnel rate and fall back to the direct one;
                            // their click handlers do nothing.
                            AssistChip({ }, { Text(formatRate(optRate(json.optJSONObject("tunnel"), "download") ?: optRate(json.optJSONObject("direct"), "download"))) })
                            AssistChip({ }, { Text(formatRate(optRate(json.optJSONObject("tunnel"), "upload") ?: optRate(json.optJSONObject("direct"), "upload"))) })
                            // Removes by the entry's id; if that entry was selected, the lookups
                            // above fall back to the live result on the next recomposition.
                            IconButton({ onRemove(id) }) { Icon(Icons.Outlined.Delete, null) }
                        }
                    }
                    // Clearing is left to the caller; the saved selections keep their ids but
                    // match nothing once history is empty.
                    TextButton(onClear, Modifier.fillMaxWidth()) { Text(direct(R.string.speed_test_clear_history, view)) }
                }
            }
        }
        // Leaves room below the last card at the end of the scroll.
        Spacer(Modifier.height(8.dp))
    }
}
