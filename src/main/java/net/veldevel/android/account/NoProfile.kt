/*
 * A ProfileGateway that does nothing: each call returns at once without making any request.
 */
package net.veldevel.android.account

object NoProfile : ProfileGateway {
    /**
     * The setters echo back the value passed in, so callers see it as accepted.
     */
    override fun setNickname(token: String, nickname: String): String = nickname
    override fun changePassword(token: String, current: String, new: String) = Unit
    override fun setEmail(token: String, password: String, email: String): String = email
    override fun deleteAccount(token: String, password: String) = Unit
    override fun forgotPassword(username: String) = Unit
    override fun resetPassword(username: String, code: String, new: String) = Unit
}
