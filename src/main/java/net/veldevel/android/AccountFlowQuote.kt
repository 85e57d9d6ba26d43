/*
 * Forwards three Int arguments to AppModel.quote in the order they arrive.
 */
package net.veldevel.android

private class AccountFlowQuote(private val receiver: AppModel) : (Int, Int, Int) -> Unit {
	override fun invoke(gb: Int, seats: Int, months: Int) {
		receiver.quote(gb, seats, months)
	}
}
