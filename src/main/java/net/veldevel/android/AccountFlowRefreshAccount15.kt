/*
 * Another no-argument callback that only forwards to AppModel.refreshAccount.
 */
package net.veldevel.android

private class AccountFlowRefreshAccount15(private val receiver: AppModel) : () -> Unit {
	override fun invoke() {
		receiver.refreshAccount()
	}
}
