/*
 * A third no-argument wrapper around AppModel.loadShop that behaves the same as the others.
 */
package net.veldevel.android

private class AccountFlowHistoryLoadShop(private val receiver: AppModel) : () -> Unit {
	override fun invoke() {
		receiver.loadShop()
	}
}
