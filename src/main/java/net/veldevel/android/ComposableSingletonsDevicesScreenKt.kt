/*
 * The fixed composable blocks of the devices screen, called by name from DevicesScreen.kt: the
 * lazy-list items show a loading bar and the stale, remove-failed, empty and note messages; the
 * labels name the rename field and the two sign-out buttons; the preview places a devices screen,
 * fed by a repository with no devices, on a Surface.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.veldevel.android.account.DevicesRepository
import net.veldevel.android.account.NoDevices

/**
 * No progress value is passed, so the bar is indeterminate and keeps animating until the caller
 * stops emitting this item.
 */
@Composable
internal fun LazyItemScope.loadingItem() {
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun LazyItemScope.staleBanner() {
    Text(
        text = stringResource(R.string.devices_stale),
        color = muted,
    )
}

/**
 * Uses the theme's error color, while the stale, empty and note messages use muted.
 */
@Composable
internal fun LazyItemScope.noticeItem() {
    Text(
        text = stringResource(R.string.devices_remove_failed),
        color = MaterialTheme.colorScheme.error,
    )
}

@Composable
internal fun LazyItemScope.emptyDevicesItem() {
    Text(
        text = stringResource(R.string.devices_empty),
        color = muted,
    )
}

/**
 * The bodySmall style makes this note smaller than the status messages.
 */
@Composable
internal fun LazyItemScope.footerItem() {
    Text(
        text = stringResource(R.string.devices_note),
        color = muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The RowScope receiver means this text can only be placed in slots that supply a row scope.
 */
@Composable
internal fun RowScope.confirmRemoveLabel() {
    Text(text = stringResource(R.string.device_sign_out_confirm))
}

@Composable
internal fun RowScope.removeLabel() {
    Text(text = stringResource(R.string.device_sign_out))
}

@Composable
internal fun nameLabel() {
    Text(text = stringResource(R.string.device_rename))
}

// Devices screen backed by a gateway that has no devices, on the theme's surface color.
@Composable
internal fun previewContent() {
    Surface {
        DevicesScreen("", DevicesRepository(NoDevices), false) {}
    }
}
