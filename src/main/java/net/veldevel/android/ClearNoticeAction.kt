/*
 * Turns the model's clearNotice into a callback that takes no arguments.
 */
package net.veldevel.android

private class ClearNoticeAction(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.clearNotice()
}
