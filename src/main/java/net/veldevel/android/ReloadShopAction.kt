/*
 * Calls the model's loadShop, like LoadShopAction and LoadShopAgainAction.
 */
package net.veldevel.android

private class ReloadShopAction(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.loadShop()
}
