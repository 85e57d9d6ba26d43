/*
 * Acts as the cleanup for a Compose DisposableEffect. When disposed, it reads both State values
 * and calls the current onLeft only if the current page is in RULE_PAGES.
 */
package net.veldevel.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class OnDisposeEffect(
    private val currentPage: State<SettingsPage>,
    private val onLeft: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        if (currentPage.value in RULE_PAGES) {
            onLeft.value()
        }
    }
}
