/*
 * Holds the row shown when the servers list is empty, as a top-level lambda that is built once and
 * reused.
 */
package net.veldevel.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val noServersItem: @Composable LazyItemScope.() -> Unit = {
    Text(stringResource(R.string.no_servers_available))
}
