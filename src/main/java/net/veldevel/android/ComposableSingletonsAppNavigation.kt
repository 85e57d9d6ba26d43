/*
 * Holds ready-made composable lambdas that each render one localized string with Text, for use as
 * button and dialog content. Because they live in a singleton object, each lambda is built once,
 * and the same instance is passed on every composition, so callers always receive an unchanged
 * argument. The RowScope-receiver lambdas fit slots that lay out their content in a row, such as
 * button content. The receiver-less ones fit slots that take plain composable content, such as
 * dialog titles and bodies. No state is shared and no call order is needed.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Shared text content for the buttons and dialogs of the app navigation. */
internal object `ComposableSingletons$AppNavigationKt` {
    /**
     * stringResource looks the text up during composition, so the label follows the current
     * resource configuration rather than being fixed when the object is created.
     */
    internal val buySubscriptionLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = stringResource(
                id = R.string.feature_buy_subscription
            )
        )
    }

    /**
     * Shows the same text as the other cancel lambdas, but each is a separate instance, so editing
     * one leaves the others unchanged.
     */
    internal val subscriptionCancelLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = stringResource(
                id = R.string.cancel
            )
        )
    }

    /**
     * Has no RowScope receiver, so it cannot be passed where a row-scoped slot is expected, and
     * the row-scoped lambdas cannot fill this kind of slot.
     */
    internal val subscriptionRequiredText: @Composable() () -> Unit = {
        Text(
            text = stringResource(
                id = R.string.feature_subscription_required
            )
        )
    }

    internal val disconnectLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = stringResource(
                id = R.string.disconnect
            )
        )
    }

    /**
     * Produces the same output as the previous lambda, since both show the disconnect string.
     */
    internal val stopConfirmLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = stringResource(
                id = R.string.disconnect
            )
        )
    }

    internal val stopCancelLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = stringResource(
                id = R.string.cancel
            )
        )
    }

    /**
     * stop_title and the stop_body lambda below form one title-and-body pair.
     */
    internal val stopTitle: @Composable() () -> Unit = {
        Text(
            text = stringResource(
                id = R.string.stop_title
            )
        )
    }

    internal val stopBody: @Composable() () -> Unit = {
        Text(
            text = stringResource(
                id = R.string.stop_body
            )
        )
    }

    internal val reconnectNowLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = stringResource(
                id = R.string.reconnect_now
            )
        )
    }

    internal val keepConnectedLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = stringResource(
                id = R.string.keep_connected
            )
        )
    }

    /**
     * apply_title and the apply_body lambda below form another title-and-body pair.
     */
    internal val applyTitle: @Composable() () -> Unit = {
        Text(
            text = stringResource(
                id = R.string.apply_title
            )
        )
    }

    internal val applyBody: @Composable() () -> Unit = {
        Text(
            text = stringResource(
                id = R.string.apply_body
            )
        )
    }

    internal val signOutConfirmLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = stringResource(
                id = R.string.sign_out
            )
        )
    }

    internal val signOutCancelLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = stringResource(
                id = R.string.cancel
            )
        )
    }

    /**
     * Shows sign_out like the row-scoped label above, but without the RowScope receiver, so it
     * fits a title slot instead.
     */
    internal val signOutTitle: @Composable() () -> Unit = {
        Text(
            text = stringResource(
                id = R.string.sign_out
            )
        )
    }

    internal val signOutBody: @Composable() () -> Unit = {
        Text(
            text = stringResource(
                id = R.string.sign_out_body
            )
        )
    }

    /**
     * Row-scoped, so it fits button-style content like the other RowScope lambdas.
     */
    internal val errorDismissLabel: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = stringResource(
                id = R.string.dismiss
            )
        )
    }
}
