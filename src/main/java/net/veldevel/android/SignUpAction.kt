/*
 * Forwards username, password and email to AppModel.signUp; all three are Strings, so order
 * matters.
 */
package net.veldevel.android

class SignUpAction(private val model: AppModel) : (String, String, String) -> Unit {
    override fun invoke(username: String, password: String, email: String) {
        model.signUp(username, password, email)
    }
}
