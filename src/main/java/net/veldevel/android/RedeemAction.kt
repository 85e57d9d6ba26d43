/*
 * Passes a code string unchanged to the model's redeem method.
 */
package net.veldevel.android

private class RedeemAction(private val model: AppModel) : (String) -> Unit {
    override fun invoke(code: String) = model.redeem(code)
}
