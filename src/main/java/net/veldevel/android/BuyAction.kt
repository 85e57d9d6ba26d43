/*
 * Adapts a purchase-order callback into a call to the model's buy method.
 */
package net.veldevel.android

import net.veldevel.android.subscription.PurchaseOrder

private class BuyAction(private val model: AppModel) : (PurchaseOrder) -> Unit {
    override fun invoke(order: PurchaseOrder) = model.buy(order)
}
