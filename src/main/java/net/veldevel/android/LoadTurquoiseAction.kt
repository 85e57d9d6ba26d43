/*
 * Exposes AppModel.loadTurquoise as a plain no-argument function for callers.
 */
package net.veldevel.android

class LoadTurquoiseAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.loadTurquoise()
    }
}
