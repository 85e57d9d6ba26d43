/*
 * Wraps AppModel.refreshAccount as a no-argument function value for callers.
 */
package net.veldevel.android

private class AccountFlowHomeRefreshAccount(private val receiver: AppModel) : () -> Unit {
	override fun invoke() {
		receiver.refreshAccount()
	}
}
