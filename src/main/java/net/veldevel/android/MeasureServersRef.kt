/*
 * Suspending CoroutineScope-receiver function value that runs AppModel.measureServers; the
 * receiver scope goes unused.
 */
package net.veldevel.android

import kotlinx.coroutines.CoroutineScope

private class MeasureServersRef(private val model: AppModel) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) = model.measureServers()
}
