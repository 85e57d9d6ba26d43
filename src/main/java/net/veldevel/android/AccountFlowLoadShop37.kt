/*
 * A third no-argument wrapper around AppModel.loadShop that behaves the same as the others.
 */
package net.veldevel.android

private class AccountFlowLoadShop37(private val receiver: AppModel) : () -> Unit {
	override fun invoke() {
		receiver.loadShop()
	}
}
