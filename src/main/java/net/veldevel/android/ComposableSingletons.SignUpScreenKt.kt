/*
 * Holds capture-free composable lambdas for the sign-up screen as single shared values. One runs
 * in a RowScope and shows a localized string in a Text. The others build previews: each content
 * lambda calls SignUpScreen with false or true, a callback that ignores its three arguments and an
 * empty no-argument callback, and each preview lambda wraps its content lambda in a Surface.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Holds the composable lambdas of the sign-up screen that capture nothing, so each is created once.
 */
@Suppress("ktlint:standard:class-naming")
internal object `ComposableSingletons$SignUpScreenKt` {
    @Suppress("ktlint:standard:property-naming")
    internal val haveAccountLabel: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(stringResource(R.string.have_account_sign_in))
        }

    @Suppress("ktlint:standard:property-naming")
    internal val idlePreviewContent: @Composable () -> Unit =
        @Composable {
            // Both callbacks do nothing, so actions taken in the preview change no state.
            SignUpScreen(false, { _, _, _ -> }, { })
        }

    @Suppress("ktlint:standard:property-naming")
    internal val idlePreview: @Composable () -> Unit =
        @Composable {
            Surface(content = idlePreviewContent)
        }

    @Suppress("ktlint:standard:property-naming")
    internal val busyPreviewContent: @Composable () -> Unit =
        @Composable {
            SignUpScreen(true, { _, _, _ -> }, { })
        }

    @Suppress("ktlint:standard:property-naming")
    internal val busyPreview: @Composable () -> Unit =
        @Composable {
            // Like idlePreview, but it passes busyPreviewContent, the content that calls
            // SignUpScreen with true.
            Surface(content = busyPreviewContent)
        }
}
