/*
 * Holds ready-made composable blocks for the devices screen as fixed values in one object, so each
 * block is built once and then shared by every caller. The lazy-list blocks show a loading bar and
 * the stale, remove-failed, empty and note messages. The other blocks supply the rename icon and
 * label and the two sign-out texts. The last block places a devices screen, fed by a repository
 * with no devices, on a Surface.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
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
 * Every member is a val in an object, so each lambda is created once and the same reference is
 * reused on every recomposition.
 */
internal object `ComposableSingletons$DevicesScreenKt` {

    /**
     * No progress value is passed, so the bar is indeterminate and keeps animating until the
     * caller stops emitting this item.
     */
    internal val `lambda$303151128`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
        )
    }

    internal val `lambda$_1471280782`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.devices_stale),
            color = muted,
        )
    }

    /**
     * Uses the theme's error color, while the stale, empty and note messages use muted.
     */
    internal val `lambda$1986891571`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.devices_remove_failed),
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda$1150096628`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.devices_empty),
            color = muted,
        )
    }

    /**
     * The bodySmall style makes this note smaller than the status messages.
     */
    internal val `lambda$672445335`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.devices_note),
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * The content description reuses the rename string, so accessibility services announce the
     * same words as the visible rename label.
     */
    internal val `lambda$_725259926`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = stringResource(R.string.device_rename),
            tint = muted,
        )
    }

    /**
     * The RowScope receiver means this text can only be placed in slots that supply a row scope.
     */
    internal val `lambda$_1213599387`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.device_sign_out_confirm))
    }

    internal val `lambda$_1990326641`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.device_sign_out))
    }

    internal val `lambda$1356260211`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.device_rename))
    }

    // Devices screen backed by a gateway that has no devices
    internal val `lambda$393227736`: @Composable () -> Unit = {
        DevicesScreen("", DevicesRepository(NoDevices), false) {}
    }

    /**
     * Reads `lambda$393227736` each time it runs and passes it as the Surface content.
     */
    internal val `lambda$_1141267245`: @Composable () -> Unit = {
        Surface(content = `lambda$393227736`)
    }
}
