/*
 * Account profile operations: four calls take a token, while forgotPassword and resetPassword take
 * a username, and setNickname and setEmail each return a String.
 */
package net.veldevel.android.account

interface ProfileGateway {
    fun setNickname(token: String, nickname: String): String

    fun changePassword(token: String, current: String, new: String)

    fun setEmail(token: String, password: String, email: String): String

    fun deleteAccount(token: String, password: String)

    fun forgotPassword(username: String)

    fun resetPassword(username: String, code: String, new: String)
}
