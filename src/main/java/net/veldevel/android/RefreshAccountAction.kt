/*
 * Exposes the model's refreshAccount as a callback that takes no arguments.
 */
package net.veldevel.android

private class RefreshAccountAction(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.refreshAccount()
}
