/*
 * Another no-argument wrapper whose every invocation calls AppModel.loadShop.
 */
package net.veldevel.android

private class AccountFlowWalletLoadShop(private val receiver: AppModel) : () -> Unit {
	override fun invoke() {
		receiver.loadShop()
	}
}
