/*
 * Passes the enabled flag straight to the model's setAutoRenew method.
 */
package net.veldevel.android

private class SetAutoRenewAction(private val model: AppModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = model.setAutoRenew(enabled)
}
