package net.veldevel.android.vpn

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import net.veldevel.android.account.AccountStore

/**
 * Server selection requested from a home-screen widget.
 */
object WidgetServers {
    /**
     * Picks handed to a running collector; when none is listening the pick is
     * saved to the stored account instead.
     */
    val requests = MutableSharedFlow<String>(extraBufferCapacity = 4)

    fun select(context: Context, id: String) {
        // Picks are ignored while the tunnel is up.
        if (TunnelRuntime.state.value.active) return
        if (requests.subscriptionCount.value > 0 && requests.tryEmit(id)) return
        val store = AccountStore(context.applicationContext)
        val account = runCatching { if (store.managed) store.read() else null }.getOrNull() ?: return
        if (id != "none") {
            if (account.servers.none { it.id == id && it.ready }) return
        }
        store.write(account.with(selectedId = id, uri = if (id == "none") null else account.links[id]))
    }
}
