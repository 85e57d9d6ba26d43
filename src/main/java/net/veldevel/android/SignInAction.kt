package net.veldevel.android

/**
 * Both are Strings, so username must come before password.
 */
class SignInAction(private val model: AppModel) : (String, String) -> Unit {
    override fun invoke(username: String, password: String) {
        model.signIn(username, password)
    }
}
