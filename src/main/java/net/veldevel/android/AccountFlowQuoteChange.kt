/*
 * Exposes AppModel.quoteChange as a (PurchaseOrder) -> Unit callback and forwards the order
 * unchanged.
 */
package net.veldevel.android

import net.veldevel.android.subscription.PurchaseOrder

private class AccountFlowQuoteChange(private val receiver: AppModel) : (PurchaseOrder) -> Unit {
	override fun invoke(order: PurchaseOrder) {
		receiver.quoteChange(order)
	}
}
