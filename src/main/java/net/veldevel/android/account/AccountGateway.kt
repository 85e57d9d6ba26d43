/*
 * Declares the remote account calls the repository drives. Sign-up and login create an
 * AccountSession, refresh and provision derive a new one from an existing session, and logout
 * revokes one.
 */
package net.veldevel.android.account

/**
 * Gateway-facing account operations, kept apart from session storage.
 */
interface AccountGateway {
    fun signup(username: String, password: String, email: String): AccountSession
    fun login(username: String, password: String): AccountSession
    fun refresh(session: AccountSession): AccountSession
    fun provision(session: AccountSession): AccountSession

    /**
     * Optional session rotation; returns the new rotation token, or null when there is none.
     */
    fun rotateSession(@Suppress("UNUSED_PARAMETER") session: AccountSession): String? = null

    fun logout(session: AccountSession)
}
