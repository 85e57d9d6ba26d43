/*
 * Exposes AppModel.buy as a (PurchaseOrder) -> Unit callback and passes the order straight
 * through.
 */
package net.veldevel.android

import net.veldevel.android.subscription.PurchaseOrder

private class AccountFlowBuy(private val receiver: AppModel) : (PurchaseOrder) -> Unit {
	override fun invoke(order: PurchaseOrder) {
		receiver.buy(order)
	}
}
