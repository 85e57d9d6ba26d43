/*
 * Exposes the model's loadShop as a callback that takes no arguments.
 */
package net.veldevel.android

private class LoadShopAction(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.loadShop()
}
