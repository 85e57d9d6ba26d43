package net.veldevel.android

/**
 * Both are Strings, so email must come before password.
 */
class SignInAction(private val model: AppModel) : (String, String) -> Unit {
    override fun invoke(email: String, password: String) {
        model.signIn(email, password)
    }
}
