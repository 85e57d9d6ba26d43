/*
 * Declares one module-internal string constant for the account package.
 */
package net.veldevel.android.account

/**
 * Marked internal, so only code in the same module can use it.
 */
internal const val NO_SERVER = "none"
