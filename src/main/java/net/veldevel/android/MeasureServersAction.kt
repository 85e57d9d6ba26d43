/*
 * Runs AppModel.measureServers as a suspending function that takes a CoroutineScope.
 */
package net.veldevel.android

import kotlinx.coroutines.CoroutineScope

class MeasureServersAction(private val model: AppModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.measureServers()
    }
}
