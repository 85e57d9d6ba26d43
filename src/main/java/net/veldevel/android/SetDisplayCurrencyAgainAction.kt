/*
 * Calls setDisplayCurrency with its string, exactly as SetDisplayCurrencyAction does.
 */
package net.veldevel.android

private class SetDisplayCurrencyAgainAction(private val model: AppModel) : (String) -> Unit {
    override fun invoke(currency: String) = model.setDisplayCurrency(currency)
}
