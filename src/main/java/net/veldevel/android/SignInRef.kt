/*
 * Adapts AppModel.signIn to a two-string callback, passing arguments in the same order.
 */
package net.veldevel.android

private class SignInRef(private val model: AppModel) : (String, String) -> Unit {
	override fun invoke(username: String, password: String) = model.signIn(username, password)
}
