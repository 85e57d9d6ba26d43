/*
 * Another no-argument callback that only forwards to AppModel.refreshAccount.
 */
package net.veldevel.android

private class AccountFlowInfoRefreshAccount(private val receiver: AppModel) : () -> Unit {
	override fun invoke() {
		receiver.refreshAccount()
	}
}
