/*
 * Passes a nullable currency string unchanged to AppModel.setDisplayCurrency, including null.
 */
package net.veldevel.android

private class AccountFlowPlansSetDisplayCurrency(private val receiver: AppModel) : (String?) -> Unit {
	override fun invoke(currency: String?) {
		receiver.setDisplayCurrency(currency)
	}
}
