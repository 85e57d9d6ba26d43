package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Shared content slots for the update notice dialog: its title and the texts of its buttons.
internal val updateModalTitleText: @Composable () -> Unit = {
    Text((stringResource(R.string.update_modal_title)))
}
/**
 * The RowScope receiver matches the content slot type of Material 3 buttons, so these three
 * lambdas can be passed straight in as button content.
 */
internal val downloadUpdateButtonText: @Composable RowScope.() -> Unit = {
    Text((stringResource(R.string.download_update)))
}
internal val updateLaterButtonText: @Composable RowScope.() -> Unit = {
    Text((stringResource(R.string.update_later)))
}
internal val updateNowButtonText: @Composable RowScope.() -> Unit = {
    Text((stringResource(R.string.update_now)))
}
