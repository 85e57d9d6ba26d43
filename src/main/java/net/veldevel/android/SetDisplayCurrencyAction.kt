/*
 * Forwards a currency string unchanged to the model's setDisplayCurrency method.
 */
package net.veldevel.android

private class SetDisplayCurrencyAction(private val model: AppModel) : (String) -> Unit {
    override fun invoke(currency: String) = model.setDisplayCurrency(currency)
}
