/*
 * Adapts AppModel.buyTurquoise to an (Int) -> Unit callback and passes the amount through
 * unchanged.
 */
package net.veldevel.android

private class AccountFlowBuyTurquoise(private val receiver: AppModel) : (Int) -> Unit {
	override fun invoke(amount: Int) {
		receiver.buyTurquoise(amount)
	}
}
