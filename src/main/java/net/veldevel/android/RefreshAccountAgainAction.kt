/*
 * Calls refreshAccount with no arguments, exactly as RefreshAccountAction does.
 */
package net.veldevel.android

private class RefreshAccountAgainAction(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.refreshAccount()
}
