package net.veldevel.android

import android.content.Context
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.veldevel.android.vpn.AccountPlatform
import org.json.JSONObject

/** Periodically asks the engine whether a blackout cut is in effect while the
 *  app is in the foreground and disconnected (every 5 min, every 2 min during a
 *  cut), and publishes the result as a [BlackoutNotice] in [AppState]. */
class BlackoutController(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<AppState>,
    context: Context,
    private val foreground: () -> Boolean,
) {
    private val platform = AccountPlatform(context.applicationContext)
    private var lastAt = 0L
    private var lastCut = false
    private var looking = false

    fun start() {
        scope.launch {
            delay(8_000)
            while (isActive) {
                val every = if (lastCut) LOOK_EVERY_IN_CUT else LOOK_EVERY
                // Only when disconnected and no look is already running.
                val idle = !state.value.connection.active && !looking
                // Checked every 15 s, so a look starts between 300 and 315 s after the last one
                // (120 to 135 s during a cut).
                if (idle && foreground() && System.currentTimeMillis() - lastAt >= every) {
                    look()
                }
                delay(15_000)
            }
        }
    }

    fun lookSoon() {
        // A zero time makes the elapsed time exceed either interval.
        lastAt = 0 // next tick looks
    }

    private suspend fun look() {
        looking = true
        try {
            val ssdns = state.value.account?.savedLink()
                ?.lines()?.map { it.trim() }?.firstOrNull { it.startsWith("ssdns://") }
                .orEmpty()
            val raw = withContext(Dispatchers.IO) {
                runCatching { Libbox.sangBlackoutLook(platform, ssdns) }.getOrNull()
            } ?: return
            val reply = runCatching { JSONObject(raw) }.getOrNull() ?: return
            // Only a parsed reply counts as a look; after a failure lastAt stays old, so the next
            // 15 s tick tries again.
            lastAt = System.currentTimeMillis()
            lastCut = reply.optBoolean("cut")
            // While connected, the notice is left unchanged.
            if (!state.value.connection.active) {
                while (true) {
                    val cur = state.value
                    val next = if (lastCut) BlackoutNotice(
                        reply.optString("turquoise", "unavailable"),
                        reply.optInt("through"),
                    ) else null
                    // The retry loop re-reads the state until the swap succeeds, so updates made
                    // meanwhile to other fields are kept and only blackout is replaced.
                    if (state.compareAndSet(cur, cur.copy(blackout = next))) break
                }
            }
        } finally {
            // Runs on early return and cancellation too, so looks never stay blocked.
            looking = false
        }
    }

    private companion object {
        const val LOOK_EVERY = 300_000L
        const val LOOK_EVERY_IN_CUT = 120_000L
    }
}
