/*
 * Wraps the model's buyTurquoise as a function taking an Int amount.
 */
package net.veldevel.android

private class BuyTurquoiseAction(private val model: AppModel) : (Int) -> Unit {
    override fun invoke(amount: Int) = model.buyTurquoise(amount)
}
