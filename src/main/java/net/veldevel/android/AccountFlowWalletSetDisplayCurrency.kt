/*
 * A second wrapper that forwards a nullable currency, including null, to setDisplayCurrency.
 */
package net.veldevel.android

private class AccountFlowWalletSetDisplayCurrency(private val receiver: AppModel) : (String?) -> Unit {
	override fun invoke(currency: String?) {
		receiver.setDisplayCurrency(currency)
	}
}
