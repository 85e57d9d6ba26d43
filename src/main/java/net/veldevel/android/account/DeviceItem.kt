/*
 * An immutable device record; withOnline returns a copy that differs only in its online state.
 */
package net.veldevel.android.account

/// One device signed in to the account.
class DeviceItem(
    val id: String,
    val name: String,
    val online: Boolean?,
    val current: Boolean,
    val kind: String = "",
    val os: String = "",
) {
    fun withOnline(value: Boolean?) = DeviceItem(id, name, value, current, kind, os)
}
