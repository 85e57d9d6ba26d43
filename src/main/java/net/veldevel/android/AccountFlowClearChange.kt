/*
 * No-argument callback that forwards each invocation to AppModel.clearChange.
 */
package net.veldevel.android

private class AccountFlowClearChange(private val receiver: AppModel) : () -> Unit {
	override fun invoke() {
		receiver.clearChange()
	}
}
