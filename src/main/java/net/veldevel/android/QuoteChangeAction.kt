/*
 * Forwards a purchase order to the model's quoteChange instead of buy.
 */
package net.veldevel.android

import net.veldevel.android.subscription.PurchaseOrder

private class QuoteChangeAction(private val model: AppModel) : (PurchaseOrder) -> Unit {
    override fun invoke(order: PurchaseOrder) = model.quoteChange(order)
}
