/*
 * Holds the row shown when the servers list is empty, for use inside a lazy list item.
 */
package net.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun LazyItemScope.ServersEmptyNotice() {
    Text(stringResource(R.string.no_servers_available))
}
