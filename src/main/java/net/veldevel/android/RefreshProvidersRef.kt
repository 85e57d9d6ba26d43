/*
 * Suspending CoroutineScope-receiver function value that refreshes providers through
 * AppModel.speedTest, ignoring the scope.
 */
package net.veldevel.android

import kotlinx.coroutines.CoroutineScope

private class RefreshProvidersRef(private val model: AppModel) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) = model.speedTest.refreshProviders()
}
