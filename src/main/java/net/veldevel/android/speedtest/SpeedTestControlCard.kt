/*
 * Draws the body of the speed-test card entirely from state the caller owns. It shows two dials, a
 * phase badge, retry or route notes, size-mode chips, a provider picker, consent, quota and save
 * lines, and a start or stop button. Nothing is remembered here: every user choice is written
 * straight into the MutableState holders passed in, so the caller sees it on the next
 * recomposition. While view.running is true the inputs lock and the start button is swapped for a
 * stop button. Starting hands the current flags to onStart and then copies the chosen mode into
 * speedMode.
 */
package net.veldevel.android.speedtest

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import net.veldevel.android.R

/**
 * onStart receives four flags in a fixed order: save, consent, whether the selected provider is
 * not foreign, and the results flag. Callers must read them in that order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColumnScope.SpeedTestCardContent(
    hasError: Boolean,
    scheme: ColorScheme,
    view: SpeedTestView,
    phase: String?,
    provider: SpeedProvider?,
    autoSelect: Boolean,
    selectedProvider: SpeedProvider?,
    consentState: MutableState<Boolean>,
    saveState: MutableState<Boolean>,
    onStop: () -> Unit,
    resultsState: MutableState<Boolean>,
    onStart: (Boolean, Boolean, Boolean, Boolean) -> Unit,
    modeState: MutableState<SpeedMode>,
    downloadSpeed: Double?,
    history: List<Double>,
    uploadSpeed: Double?,
    providerMenuState: MutableState<Boolean>,
    currentProvider: SpeedProvider?,
    providerState: MutableState<SpeedProvider?>,
    onSelect: () -> Unit,
) {
        // Everything is stacked in one centred column with 8 dp gaps and 16 dp padding. Each
        // section below is drawn only when its condition holds, so the column height changes with
        // the state.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both dials take equal weight, so each fills half of the row. A dial is marked
                // active only while a test runs and the phase string is exactly "download" or
                // "upload"; any other phase leaves both idle. The ceiling for each dial comes from
                // speedCeiling, given the current speed and the shared history.
                SpeedDial(
                    R.string.speed_test_download,
                    downloadSpeed,
                    speedCeiling("download", downloadSpeed, history),
                    SpeedDialTone.DOWNLOAD,
                    view.running && phase == "download",
                    Modifier.weight(1f),
                )
                SpeedDial(
                    R.string.speed_test_upload,
                    uploadSpeed,
                    speedCeiling("upload", uploadSpeed, history),
                    SpeedDialTone.UPLOAD,
                    view.running && phase == "upload",
                    Modifier.weight(1f),
                )
            }
            // The phase badge swaps to the error container colours whenever hasError is true,
            // whatever the phase text says.
            Surface(
                shape = MaterialTheme.shapes.extraLarge,
                color = if (hasError) scheme.errorContainer else scheme.secondaryContainer,
                contentColor = if (hasError) scheme.onErrorContainer else scheme.onSecondaryContainer,
            ) {
                Text(
                    text = speedPhase(phase),
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 5.dp),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            if (view.running) {
                // A retry gets its own line; otherwise the active phases name the route in use.
                if (view.retry > 0) {
                    Text(
                        stringResource(
                            R.string.speed_test_retrying,
                            speedNumber(view.retry, 0),
                            speedNumber(SPEED_RETRIES.toDouble(), 0),
                        ),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (phase in setOf("finding", "latency", "download", "upload")) {
                    // Only a route equal to "tunnel" picks the tunnel text. Any other value,
                    // including null, shows the direct text.
                    Text(
                        stringResource(
                            if (view.route == "tunnel")
                                R.string.speed_test_tunnel
                            else
                                R.string.speed_test_direct,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // There is one chip per SpeedMode entry, all of equal width. Clicking a chip only
                // writes modeState. The chips are disabled during a run, so the mode cannot change
                // mid-test.
                for (mode in SpeedMode.entries) {
                    FilterChip(
                        selected = modeState.value == mode,
                        onClick = { modeState.value = mode },
                        label = { Text(speedModeLabel(mode), textAlign = TextAlign.Center) },
                        modifier = Modifier.weight(1f),
                        enabled = !view.running,
                    )
                }
            }
            // Shows the data budget of the currently selected mode as a whole number, for example
            // 25.0 megabytes prints as 25.
            Text(
                stringResource(
                    R.string.speed_test_budget,
                    speedNumber(modeState.value.megabytes, 0),
                ),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            if (provider != null) {
                // Describes the automatic choice. When autoSelect is on, the provider name is
                // wrapped in the auto-option string; otherwise the bare name is used.
                val defaultLabel =
                    if (autoSelect)
                        stringResource(R.string.speed_test_auto_option, provider.name)
                    else
                        provider.name
                // The box reports expanded only when not running, and onExpandedChange ignores
                // taps during a run. This means the menu cannot be opened while a test is in
                // progress.
                ExposedDropdownMenuBox(
                    expanded = providerMenuState.value && !view.running,
                    onExpandedChange = {
                        if (!view.running) {
                            providerMenuState.value = it
                        }
                    },
                ) {
                    ExposedDropdownMenu(
                        expanded = providerMenuState.value && !view.running,
                        onDismissRequest = { providerMenuState.value = false },
                    ) {
                        // The first entry stands for the automatic choice: it stores null in
                        // providerState. It is ticked when currentProvider is null. Every entry
                        // closes the menu before calling onSelect, so onSelect sees the new
                        // provider already stored.
                        DropdownMenuItem(
                            text = { SpeedProviderLine(defaultLabel, currentProvider == null) },
                            onClick = {
                                providerState.value = null
                                providerMenuState.value = false
                                onSelect()
                            },
                        )
                        // Explicit options are ticked by matching id rather than by object
                        // identity, so a provider rebuilt with the same id still shows as
                        // selected.
                        for (option in availableSpeedProviders(provider)) {
                            DropdownMenuItem(
                                text = {
                                    SpeedProviderLine(
                                        option.name,
                                        currentProvider?.id == option.id,
                                    )
                                },
                                onClick = {
                                    providerState.value = option
                                    providerMenuState.value = false
                                    onSelect()
                                },
                            )
                        }
                    }
                }
            }
            // Comparing with true treats both a missing provider and a null directOnly flag as
            // false, so the note appears only for a provider that is known to be direct-only.
            if (selectedProvider?.directOnly == true) {
                Text(
                    stringResource(R.string.speed_test_direct_only),
                    modifier = Modifier.fillMaxWidth(),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // With no provider selected, the consent checkbox is replaced by a notice. The start
            // button below also requires a provider, so it stays disabled.
            if (selectedProvider == null) {
                Text(
                    stringResource(R.string.speed_test_no_provider),
                )
            } else {
                CheckLine(
                    checked = consentState.value,
                    enabled = !view.running,
                    onCheckedChange = { consentState.value = it },
                    label = stringResource(R.string.speed_test_consent, selectedProvider.name),
                )
            }
            // The quota line needs both a provider with a nodeId and a quota in the view. If
            // either is missing, nothing is drawn.
            if (selectedProvider?.nodeId != null) {
                view.quota?.let { q ->
                    val text =
                        if (q.freeRemaining > 0) {
                            stringResource(
                                R.string.speed_test_quota_remaining,
                                speedNumber(q.freeRemaining, 0),
                                speedNumber(q.freeLimit, 0),
                            )
                        } else {
                            // resetsAt is compared with elapsedRealtime, so it is in the same
                            // milliseconds-since-boot clock. Example: 90,000 ms left gives 1.5,
                            // which prints as 2. A reset time already passed is clamped to 0 and
                            // prints 0.
                            stringResource(
                                R.string.speed_test_quota_metered,
                                // Minutes until the quota resets, rounded up.
                                speedNumber(
                                    ceil(
                                        (q.resetsAt - SystemClock.elapsedRealtime())
                                            .coerceAtLeast(0L) / 60_000.0,
                                    ),
                                    0,
                                ),
                            )
                        }
                    Text(text, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The save checkbox is shown whether or not a provider is chosen, and it is locked
            // during a run like the other inputs.
            CheckLine(
                checked = saveState.value,
                enabled = !view.running,
                onCheckedChange = { saveState.value = it },
                label = stringResource(R.string.speed_test_save),
            )
            if (view.running) {
                OutlinedButton(
                    onClick = onStop,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.speed_test_stop))
                }
            } else {
                // Start needs consent ticked and a provider selected. Both checks matter because
                // consentState can still hold true after the provider is cleared.
                val enabledStart = consentState.value && selectedProvider != null
                // The foreign flag is inverted: a provider with foreign null or false sends true.
                // speedMode is set only after onStart returns.
                Button(
                    onClick = {
                        onStart(
                            saveState.value,
                            consentState.value,
                            selectedProvider?.foreign != true,
                            resultsState.value,
                        )
                        speedMode = modeState.value
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabledStart,
                ) {
                    // The label checks conditions in order. A paused run always shows resume.
                    // Otherwise, a run that ended by a participation or quota pause, or a
                    // validated run, shows continue-results, but only if it has samples.
                    // Everything else shows start.
                    Text(
                        stringResource(
                            when {
                                view.paused -> R.string.speed_resume
                                ((view.endReason == SPEED_PARTICIPATION_PAUSED || view.endReason == SPEED_QUOTA_PAUSED) || view.validated) && view.samples.isNotEmpty() -> R.string.speed_continue_results
                                else -> R.string.speed_start
                            },
                        ),
                    )
                }
            }
        }
}
