/*
 * Holds composable lambdas for the welcome screen, each built once and shared: skip and back
 * labels drawn inside a button row, the whole screen with a finish callback that does nothing, and
 * the last slide shown hidden at zero offset on an ink surface.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Static composables for [WelcomeScreen]. */
internal object ComposableSingletonsWelcomeScreen {

    internal val skipLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.welcome_skip))
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.welcome_back),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val welcomeScreenPreview: @Composable () -> Unit = {
        WelcomeScreen(onFinished = {})
    }

    /**
     * Index and slide both come from the end of Slides, so they match; an empty Slides throws
     * here.
     */
    internal val lastSlidePreviewContent: @Composable () -> Unit = {
        SlideContent(
            index = Slides.lastIndex,
            slide = Slides.last(),
            visible = false,
            pageOffset = 0f,
        )
    }

    /**
     * Object properties initialize in order, so lastSlidePreviewContent must stay declared above this one.
     */
    internal val lastSlidePreview: @Composable () -> Unit = {
        Surface(color = ink, content = lastSlidePreviewContent)
    }
}
