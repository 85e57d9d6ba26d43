/*
 * Adapts AppModel.signUp to a three-string callback, passing arguments in the same order.
 */
package net.veldevel.android

private class SignUpRef(private val model: AppModel) : (String, String, String) -> Unit {
	override fun invoke(p0: String, p1: String, p2: String) = model.signUp(p0, p1, p2)
}
