/*
 * The fixed pieces of the apps screen: its heading, the note above the list, and the loading and
 * empty messages. None of them takes state, so AppsScreen calls them as plain items.
 */
package net.veldevel.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

@Composable
internal fun AppsHeader() {
    Heading(R.string.routing_title)
}

@Composable
internal fun AppsListHeader() {
    Text(
        stringResource(R.string.apps_visibility),
        color = Muted,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
internal fun AppsLoading() {
    Text(stringResource(R.string.loading_apps))
}

/**
 * Empty-list message, muted so it reads as a status rather than an app entry.
 */
@Composable
internal fun AppsEmpty() {
    Text(stringResource(R.string.no_apps), color = Muted)
}

/**
 * The apps screen with a single sample app and no-op callbacks; Surface supplies the theme's
 * background and content color.
 */
@Preview(showBackground = true)
@Composable
private fun AppsScreenPreview() {
    Surface {
        AppsScreen(
            AppState(
                installed = listOf(InstalledApp("Browser", "org.example.browser")),
                loading = false
            ),
            { _, _, _ -> },
            {}
        )
    }
}
