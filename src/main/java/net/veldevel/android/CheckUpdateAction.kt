/*
 * Captures the scope, the status and beta states, the release repository, the context and the
 * version, so a callback with no arguments can run check with all of them; each call reuses the
 * same captured objects.
 */
package net.veldevel.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.veldevel.android.update.ReleaseRepository

private class CheckUpdateAction(private val scope: CoroutineScope, private val status: MutableState<UpdateStatus>, private val releases: ReleaseRepository, private val context: Context, private val version: String, private val beta: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = check(scope, status, releases, context, version, beta)
}
