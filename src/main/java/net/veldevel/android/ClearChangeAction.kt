/*
 * Turns the model's clearChange into a callback that takes no arguments.
 */
package net.veldevel.android

private class ClearChangeAction(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.clearChange()
}
