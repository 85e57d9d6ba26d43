/*
 * No-argument callback that triggers AppModel.loadShop each time it is invoked.
 */
package net.veldevel.android

private class AccountFlowPlansLoadShop(private val receiver: AppModel) : () -> Unit {
	override fun invoke() {
		receiver.loadShop()
	}
}
