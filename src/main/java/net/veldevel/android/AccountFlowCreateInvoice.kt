/*
 * Forwards the code and the amount to AppModel.createInvoice, in that order.
 */
package net.veldevel.android

private class AccountFlowCreateInvoice(private val receiver: AppModel) : (String, Long) -> Unit {
	override fun invoke(code: String, amount: Long) {
		receiver.createInvoice(code, amount)
	}
}
