/*
 * Adapts SangAPIPlatform: socket protection goes through SangVpnService, and resolvers come from
 * SystemResolvers for the context.
 */
package net.veldevel.android.vpn

import android.content.Context
import io.nekohasekai.libbox.SangAPIPlatform

class AccountPlatform(private val context: Context) : SangAPIPlatform {
    override fun protect(fd: Int): Boolean = SangVpnService.protectAccountSocket(fd)

    override fun resolvers() = SystemResolvers.list(context)
}
