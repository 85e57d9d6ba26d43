/*
 * Holds capture-free composable lambdas for the sign-in screen as single shared values. Two of
 * them run in a RowScope and show one localized string each in a Text. The others build previews:
 * each content lambda calls SignInScreen with false or true as the first argument and a callback
 * that ignores its two arguments, and each preview lambda wraps its content lambda in a Surface.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Holds the composable lambdas of the sign-in screen that capture nothing, so each is created once.
 */
@Suppress("ktlint:standard:class-naming")
internal object `ComposableSingletons$SignInScreenKt` {
    @Suppress("ktlint:standard:property-naming")
    internal val forgotPasswordLabel: @Composable RowScope.() -> Unit =
        @Composable {
            // stringResource looks up the text during composition, so the label follows the
            // current resources.
            androidx.compose.material3.Text(stringResource(R.string.forgot_password))
        }

    @Suppress("ktlint:standard:property-naming")
    internal val createAccountLabel: @Composable RowScope.() -> Unit =
        @Composable {
            androidx.compose.material3.Text(stringResource(R.string.create_account))
        }

    @Suppress("ktlint:standard:property-naming")
    internal val idlePreviewContent: @Composable () -> Unit =
        @Composable {
            // The callback takes two values and does nothing, so any action that fires it in the
            // preview has no effect.
            SignInScreen(false, { _, _ -> })
        }

    @Suppress("ktlint:standard:property-naming")
    internal val idlePreview: @Composable () -> Unit =
        @Composable {
            // The lambda reads idlePreviewContent when it runs and passes it to Surface as the
            // content slot.
            Surface(content = idlePreviewContent)
        }

    @Suppress("ktlint:standard:property-naming")
    internal val busyPreviewContent: @Composable () -> Unit =
        @Composable {
            SignInScreen(true, { _, _ -> })
        }

    @Suppress("ktlint:standard:property-naming")
    internal val busyPreview: @Composable () -> Unit =
        @Composable {
            Surface(content = busyPreviewContent)
        }
}
