/*
 * Builds parts of a speed test screen in Jetpack Compose: a phase label, a mode label, a provider
 * dropdown, and plain handlers that write into MutableState holders supplied by the caller. None
 * of these functions own state; they only read or assign the holders they are given. The
 * composables read view.running to lock the controls while a test is in progress. A provider
 * choice in the dropdown is written to selectedUrl, and onStartClick reads selectedProvider and
 * the two option flags to call onStart.
 */
package net.veldevel.android.speedtest

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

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

@Composable
private fun ExposedDropdownMenuBoxScope.ProviderDropdown(
    selectedProvider: SpeedProvider?,
    defaultProviderName: String,
    view: SpeedTestView,
    scheme: ColorScheme,
    menuExpanded: MutableState<Boolean>,
    canChooseBackend: Boolean,
    selectedUrl: MutableState<String?>,
    onUseNativeProtocol: () -> Unit,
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
        // The default entry stores a null URL and is offered only when the backend can be chosen.
        if (canChooseBackend) {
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
            val disabled = !canChooseBackend && !provider.directOnly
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
                    if (canChooseBackend || provider.directOnly) {
                        selectedUrl.value = provider.url
                    } else {
                        onUseNativeProtocol()
                    }
                },
            )
        }
    }
}

internal fun onFirstOptionChange(firstOption: MutableState<Boolean>, checked: Boolean) {
    firstOption.value = checked
}

internal fun onSecondOptionChange(secondOption: MutableState<Boolean>, checked: Boolean) {
    secondOption.value = checked
}

// Clears the previous message, starts a test against the selected provider (if any)
// and resets the first option afterwards.
internal fun onStartClick(
    selectedProvider: SpeedProvider?,
    message: MutableState<String?>,
    onStart: (SpeedMode, Boolean, Boolean, String) -> Unit,
    selectedMode: MutableState<SpeedMode>,
    firstOption: MutableState<Boolean>,
    secondOption: MutableState<Boolean>,
) {
    // The old message is cleared even when no provider is selected, and in that case onStart is
    // not called.
    message.value = null
    if (selectedProvider != null) {
        onStart(selectedMode.value, firstOption.value, secondOption.value, selectedProvider.url)
    }
    // Only the first option is reset, whether or not a test was started; the second option keeps
    // its value.
    firstOption.value = false
}
