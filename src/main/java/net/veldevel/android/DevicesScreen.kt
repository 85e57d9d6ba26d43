/*
 * Shows the signed-in devices for an account, lets the user rename the current device and remove
 * the others. DevicesScreen polls the repository in a restartable effect and keeps the result in a
 * DevicesState. Several user actions bump one shared refresh counter to force an immediate reload:
 * pull-to-refresh, the retry button, a finished rename and a finished removal. DeviceRow only
 * draws one device and reports taps back through callbacks. The screen itself owns which row is
 * asking for confirmation and which is busy. DeviceNameFields runs inside the edit sheet and talks
 * to the repository directly.
 */
package net.veldevel.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.veldevel.android.account.DeviceItem
import net.veldevel.android.account.DevicesRepository

@Composable
fun DevicesScreen(
    token: String,
    devices: DevicesRepository,
    connected: Boolean,
    onBack: () -> Unit,
) {
    // Keyed on token, so a new token throws away the old list and starts again from Loading.
    val state = remember(token) { mutableStateOf<DevicesState>(DevicesState.Loading) }
    // Only its changes matter: it is a key of the loading effect, so every increment cancels the
    // running poll loop and starts a fresh fetch.
    val refreshCount = remember { mutableIntStateOf(0) }
    // Id of the one row currently showing the red confirm button; tapping remove on another row
    // moves it there.
    val askingId = remember { mutableStateOf<String?>(null) }

    // Id of the row whose delete call is in flight, used to disable its confirm button until the
    // call ends.
    val workingId = remember { mutableStateOf<String?>(null) }
    // Set when a delete throws and cleared when the next removal starts, so the notice covers only
    // the latest attempt.
    val removeFailed = remember { mutableStateOf(false) }
    val showEditSheet = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()

    // Any change to token, refresh counter or connection restarts this block, cancelling the
    // previous loop and its pending delay.
    LaunchedEffect(token, refreshCount.intValue, connected) {
        // A list already on screen stays visible during a reload instead of being replaced by the
        // spinner.
        if (state.value !is DevicesState.Loaded) {
            state.value = DevicesState.Loading
        }
        // Polls until cancelled, waiting 15 seconds after both successes and failures.
        while (true) {
            // On failure an existing list is kept but marked stale; with nothing loaded yet the
            // state becomes Failed.
            state.value = try {
                DevicesState.Loaded(devices.devices(token))
            } catch (error: CancellationException) {
                // Cancellation must pass through, otherwise a restart or leaving the screen would
                // be caught as a load failure.
                throw error
            } catch (error: Exception) {
                (state.value as? DevicesState.Loaded)?.copy(stale = true) ?: DevicesState.Failed
            }
            delay(15_000)
        }
    }

    if (showEditSheet.value) {
        // Prefills the rename field with the name of the row flagged current; it is empty when
        // nothing is loaded or no row is current.
        val currentName = (state.value as? DevicesState.Loaded)
            ?.book
            ?.devices
            ?.firstOrNull { it.current }
            ?.name
            .orEmpty()
        // The sheet hands its content a close callback and a failure callback taking a string
        // resource; a successful rename bumps the counter to reload the list.
        EditSheet(
            titleRes = R.string.device_rename,
            subtitleRes = R.string.device_rename_hint,
            icon = Icons.Default.Edit,
            onDismiss = { showEditSheet.value = false },
        ) { closeSheet, onFailure ->
            DeviceNameFields(
                token = token,
                current = currentName,
                devices = devices,
                onRenamed = { refreshCount.intValue++ },
                close = closeSheet,
                fail = onFailure,
            )
        }
    }

    RefreshBox(
        onRefresh = { refreshCount.intValue++ },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { ScreenHeader(R.string.devices_title, onBack) }
            when (val current = state.value) {
                DevicesState.Loading -> item { loadingItem() }
                DevicesState.Failed -> item {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            stringResource(R.string.devices_failed),
                            color = MaterialTheme.colorScheme.error,
                        )
                        RefreshButton(onClick = { refreshCount.intValue++ })
                    }
                }
                is DevicesState.Loaded -> {
                    val book = current.book
                    // This device's presence follows the local connection; the others
                    // are shown as unknown while the list is stale.
                    val list = book.devices.map { device ->
                        when {
                            // Example: a stale list of three devices while connected shows this
                            // device as connected and the other two as unknown.
                            device.current -> device.withOnline(connected)
                            current.stale -> device.withOnline(null)
                            else -> device
                        }
                    }
                    item {
                        Text(
                            text = book.limit?.let {
                                // A null limit means no cap, so the unlimited wording is used with
                                // just the signed-in count.
                                stringResource(R.string.devices_signed_in_of, book.signedIn, it)
                            }
                                ?: stringResource(R.string.devices_signed_in_unlimited, book.signedIn),
                            color = blue,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // The count is shown only when every signed-in device is listed with a known
                    // status. Example: signedIn 3 with statuses true, false, true shows 2. A stale
                    // list hides it because the other rows become null.
                    if (list.size == book.signedIn && list.all { it.online != null }) {
                        item {
                            val onlineCount = list.count { it.online == true }
                            Text(
                                stringResource(R.string.devices_vpn_count, onlineCount),
                                color = muted,
                            )
                        }
                    }
                    if (current.stale) {
                        item { staleBanner() }
                    }
                    if (removeFailed.value) {
                        item { noticeItem() }
                    }
                    // The empty message is an extra item; items below then emits no rows.
                    if (book.devices.isEmpty()) {
                        item { emptyDevicesItem() }
                    }
                    // Keyed by device id so each row's composition stays attached to the same
                    // device when a reload reorders the list.
                    items(list, key = { it.id }) { device ->
                        DeviceRow(
                            device = device,
                            asking = askingId.value == device.id,
                            working = workingId.value == device.id,
                            onRenameStart = { showEditSheet.value = true },
                            onAsk = { askingId.value = device.id },
                            onRemove = {
                                workingId.value = device.id
                                removeFailed.value = false
                                scope.launch {
                                    // This runs in the screen's coroutine scope, so leaving the
                                    // screen cancels an unfinished delete.
                                    try {
                                        devices.remove(token, device.id)
                                        // Only success closes the confirmation; on failure
                                        // askingId is kept, so the confirm button stays up for
                                        // another try.
                                        if (askingId.value == device.id) askingId.value = null
                                        refreshCount.intValue++
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (error: Exception) {
                                        removeFailed.value = true
                                    } finally {
                                        // Clears the busy marker if it still names this row,
                                        // whether the delete succeeded, failed or was cancelled.
                                        if (workingId.value == device.id) workingId.value = null
                                    }
                                }
                            },
                        )
                    }
                    item { footerItem() }
                }
            }
        }
    }
}

@Composable
private fun DeviceNameFields(
    token: String,
    current: String,
    devices: DevicesRepository,
    onRenamed: () -> Unit,
    close: () -> Unit,
    fail: (Int) -> Unit,
) {
    // Saveable, so typed text survives configuration changes. current only seeds the first value
    // and later changes to it do not reset the field.
    val name = rememberSaveable { mutableStateOf(current) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    OutlinedTextField(
        value = name.value,
        onValueChange = { next -> name.value = next.take(40) },
        modifier = Modifier.fillMaxWidth(),
        label = { nameLabel() },
        singleLine = true,
    )
    // Save needs a non-blank name that differs from current after trimming. Example: current
    // "Phone" with input " Phone " keeps Save disabled.
    SheetButtons(
        busy = busy.value,
        saveEnabled = name.value.isNotBlank() && name.value.trim() != current,
        onSave = {
            busy.value = true
            scope.launch {
                try {
                    // The trimmed text is sent, matching the comparison that enabled Save.
                    devices.rename(token, name.value.trim())
                    onRenamed()
                    close()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Failure leaves the sheet open with the typed name and reports through the
                    // sheet's failure callback.
                    fail(R.string.devices_failed)
                } finally {
                    // Re-enables the buttons after success, failure or cancellation.
                    busy.value = false
                }
            }
        },
        onCancel = close,
    )
}

@Composable
internal fun DeviceRow(
    device: DeviceItem,
    asking: Boolean,
    working: Boolean,
    onRenameStart: () -> Unit,
    onAsk: () -> Unit,
    onRemove: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only a known online device gets the blue accent; idle and unknown both use the muted
            // color.
            val accent = if (device.online == true) blue else muted
            // Any kind not listed, including an empty one, falls back to the phone icon.
            val icon = when (device.kind) {
                "tablet" -> R.drawable.ic_device_tablet
                "laptop", "desktop" -> R.drawable.ic_device_laptop
                else -> R.drawable.ic_device_phone
            }
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has a null content description, so accessibility services skip it; the
                // texts beside it carry the meaning.
                Icon(painterResource(icon), null, Modifier.size(24.dp), tint = accent)
            }
            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                Text(
                    text = device.name.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.device_unnamed),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                // online is tri-state: true, false, or null when the status is not known.
                Text(
                    text = stringResource(
                        when (device.online) {
                            true -> R.string.device_connected
                            false -> R.string.device_idle
                            null -> R.string.device_status_unknown
                        },
                    ),
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The line joins the OS name and the this-device label with " · ", leaving out
                // either part when it does not apply.
                if (device.os.isNotBlank() || device.current) {
                    Text(
                        text = listOfNotNull(
                            device.os.takeIf { it.isNotBlank() },
                            stringResource(R.string.device_this).takeIf { device.current },
                        ).joinToString(" · "),
                        color = if (device.current) blue else muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // Rename is offered only on the current device and removal only on the others, so one
            // row never shows both.
            if (device.current) {
                TextButton(onClick = onRenameStart) {
                    // The word beside it carries the meaning, so the icon has no description.
                    Icon(painterResource(R.drawable.ic_rename), null, tint = blue)
                    Text(stringResource(R.string.device_rename_short), Modifier.padding(start = 6.dp))
                }
            }
            if (!device.current) {
                // Removal takes two taps. The first reports onAsk, which makes this row the asking
                // row; the second, on the error-colored button, calls onRemove and is disabled
                // while the delete is running.
                if (asking) {
                    Button(
                        onClick = onRemove,
                        enabled = !working,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                        ),
                    ) { confirmRemoveLabel() }
                } else {
                    TextButton(onClick = onAsk) { removeLabel() }
                }
            }
        }
    }
}

@Preview
@Composable
private fun DevicesScreenPreview() {
    // Renders preview content inside the app theme for the IDE preview.
    SangTheme { previewContent() }
}
