/*
 * Exposes AppModel.chooseAuto as a plain no-argument function for callers.
 */
package net.veldevel.android

class ChooseAutoAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.chooseAuto()
    }
}
