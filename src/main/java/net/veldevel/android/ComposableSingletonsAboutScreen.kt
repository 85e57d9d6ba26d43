/*
 * Holds the About screen's fixed pieces of Compose content as lambdas in object fields, so each
 * one is created once and the same instance is passed to callers on every composition. Row-scoped
 * lambdas supply row content such as labels, item-scoped ones supply lazy list entries, and the
 * last pair builds a preview.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import net.veldevel.android.update.NoReleases
import net.veldevel.android.update.ReleaseRepository

/**
 * Shared composable lambdas used by the About screen.
 */
object `ComposableSingletons$AboutScreenKt` {
    /**
     * Item-scoped so it can be placed directly as a lazy list entry; the headline style is read
     * from the current MaterialTheme.
     */
    internal val aboutTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.about_title),
            style = MaterialTheme.typography.headlineMedium
        )
    }
    internal val updateNowLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_now))
    }
    internal val downloadUpdateLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.download_update))
    }
    internal val copyDiagnosticsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.diagnostics_copy))
    }
    internal val checkUpdatesLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.check_updates))
    }
    /**
     * Passes no arguments, so the card is built from its own defaults.
     */
    internal val everywhereCardItem: @Composable LazyItemScope.() -> Unit = {
        EverywhereCard()
    }
    internal val legalCardItem: @Composable LazyItemScope.() -> Unit = {
        LegalCard()
    }
    internal val everywhereButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.about_everywhere_button))
    }
    /**
     * Unlike the other labels, this text is a fixed literal and not a string resource, so it is
     * not localized.
     */
    internal val projectSiteLabel: @Composable RowScope.() -> Unit = {
        Text("project-site.example", style = MaterialTheme.typography.titleSmall)
    }
    internal val termsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.terms_of_service))
    }
    internal val privacyLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.privacy_policy))
    }
    // Preview content: the About screen backed by a repository without releases.
    internal val aboutPreviewContent: @Composable () -> Unit = {
        AboutScreen(ReleaseRepository(NoReleases))
    }
    /**
     * Wraps aboutPreviewContent in a Surface so the preview gets the theme's surface background.
     * Object properties initialize in declaration order, so aboutPreviewContent must stay declared
     * above this line.
     */
    internal val aboutPreview: @Composable () -> Unit = {
        Surface(content = aboutPreviewContent)
    }
}
