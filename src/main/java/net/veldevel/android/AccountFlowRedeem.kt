/*
 * Forwards the given code string unchanged to AppModel.redeem.
 */
package net.veldevel.android

private class AccountFlowRedeem(private val receiver: AppModel) : (String) -> Unit {
	override fun invoke(code: String) {
		receiver.redeem(code)
	}
}
