/*
 * Forwards a plan name and a Long amount to the model's createInvoice.
 */
package net.veldevel.android

private class CreateInvoiceAction(private val model: AppModel) : (String, Long) -> Unit {
    override fun invoke(plan: String, amount: Long) = model.createInvoice(plan, amount)
}
