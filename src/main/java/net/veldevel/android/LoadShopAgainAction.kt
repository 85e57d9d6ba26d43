/*
 * Also calls loadShop, just as LoadShopAction and ReloadShopAction do.
 */
package net.veldevel.android

private class LoadShopAgainAction(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.loadShop()
}
