/*
 * No-argument callback that forwards each invocation to AppModel.clearNotice.
 */
package net.veldevel.android

private class AccountFlowClearNotice(private val receiver: AppModel) : () -> Unit {
	override fun invoke() {
		receiver.clearNotice()
	}
}
