/*
 * Exposes AppModel.clearError as a plain no-argument function for callers.
 */
package net.veldevel.android

class ClearErrorAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.clearError()
    }
}
