/*
 * Serves as a Compose DisposableEffect result that runs a callback on disposal. Both the page and
 * the callback are read from State only when dispose runs, so the newest values apply rather than
 * those captured at start.
 */
package net.veldevel.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class SettingsNavigationOnDispose(
    private val currentPage: State<SettingsPage>,
    private val onLeft: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Notify only when the page being left is one of the rule pages.
        if (currentPage.value in RULE_PAGES) {
            onLeft.value()
        }
    }
}
