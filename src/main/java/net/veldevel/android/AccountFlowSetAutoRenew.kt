/*
 * Forwards the Boolean flag directly to AppModel.setAutoRenew on every call.
 */
package net.veldevel.android

private class AccountFlowSetAutoRenew(private val receiver: AppModel) : (Boolean) -> Unit {
	override fun invoke(enabled: Boolean) {
		receiver.setAutoRenew(enabled)
	}
}
