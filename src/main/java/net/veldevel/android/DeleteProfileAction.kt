/*
 * Exposes AppModel.deleteProfile as a plain no-argument function for callers.
 */
package net.veldevel.android

class DeleteProfileAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.deleteProfile()
    }
}
