/*
 * Passes gb, seats and months, in that order, to the model's quote.
 */
package net.veldevel.android

private class QuoteAction(private val model: AppModel) : (Int, Int, Int) -> Unit {
    override fun invoke(gb: Int, seats: Int, months: Int) = model.quote(gb, seats, months)
}
