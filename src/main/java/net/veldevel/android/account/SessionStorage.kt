package net.veldevel.android.account

/** Platform persistence for the signed-in session. */
interface SessionStorage {
    /** Load the stored session, or `null` when nothing is stored. */
    fun read(): AccountSession?

    /** Persist [session] as the current sign-in. */
    fun write(session: AccountSession)

    /** Forget any stored session (sign out). */
    fun invalidate()

    /** True when this storage is provisioned by a managed configuration. */
    val managed: Boolean
}
