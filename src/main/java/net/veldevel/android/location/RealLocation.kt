/*
 * Reads the device's own position for the fake-location map. Fixes made by a test provider are
 * skipped, so a running fake location is never shown as the real one.
 */
package net.veldevel.android.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * The device's real position, or null when none is known or location permission is missing.
 * With [fresh] a new fix is asked for first (for a few seconds at most); otherwise, and when that
 * gives nothing, the newest last-known fix is used.
 */
suspend fun realLocation(context: Context, fresh: Boolean): MockCoordinates? {
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    val providers = runCatching { manager.getProviders(true) }.getOrDefault(emptyList())
        .filter { it != LocationManager.PASSIVE_PROVIDER }
    val current = if (fresh) {
        providers.firstNotNullOfOrNull { provider ->
            withTimeoutOrNull(FIX_TIMEOUT_MS) { currentFix(context, manager, provider) }
        }
    } else {
        null
    }
    val location = current?.takeIf { !it.fake() } ?: providers
        .mapNotNull { provider ->
            runCatching { manager.getLastKnownLocation(provider) }.getOrNull()?.takeIf { !it.fake() }
        }
        .maxByOrNull { it.time }
    return location?.let { MockCoordinates(it.latitude, it.longitude) }
}

/** One current fix from [provider], or null when the provider gives none or refuses. */
private suspend fun currentFix(context: Context, manager: LocationManager, provider: String): Location? =
    suspendCancellableCoroutine { continuation ->
        val signal = CancellationSignal()
        continuation.invokeOnCancellation { signal.cancel() }
        try {
            LocationManagerCompat.getCurrentLocation(
                manager, provider, signal, ContextCompat.getMainExecutor(context),
            ) { location -> if (continuation.isActive) continuation.resume(location) }
        } catch (e: SecurityException) {
            continuation.resume(null)
        }
    }

@Suppress("DEPRECATION")
private fun Location.fake(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else isFromMockProvider

private const val FIX_TIMEOUT_MS = 5_000L
