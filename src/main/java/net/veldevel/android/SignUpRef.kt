/*
 * Adapts AppModel.signUp to a three-string callback, passing arguments in the same order.
 */
package net.veldevel.android

private class SignUpRef(private val model: AppModel) : (String, String, String) -> Unit {
	override fun invoke(username: String, password: String, email: String) = model.signUp(username, password, email)
}
