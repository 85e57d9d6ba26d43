/*
 * Feeds a chosen point to Android's test location providers while it runs. The app must be the
 * mock-location app picked in developer options; otherwise the providers refuse it and the
 * service reports Failed and stops. The point is pushed again every second, since apps reading
 * location expect fresh fixes. The service runs in the foreground, so the fake location keeps
 * working while other apps are in front. Its status is published through [state].
 */
package net.veldevel.android.location

import android.app.AppOpsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.veldevel.android.R

class MockLocationService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var feeding: Job? = null
    private var providersAdded = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Not sticky, so the system never restarts the service without a point.
        val point = intent
            ?.takeIf { it.hasExtra(LATITUDE) && it.hasExtra(LONGITUDE) }
            ?.let { MockCoordinates(it.getDoubleExtra(LATITUDE, 0.0), it.getDoubleExtra(LONGITUDE, 0.0)) }
        if (!runCatching { goForeground() }.isSuccess || point == null || !point.valid) {
            fail()
            return START_NOT_STICKY
        }
        val manager = getSystemService(LocationManager::class.java)
        fun push() = PROVIDERS.forEach { provider -> manager!!.setTestProviderLocation(provider, fix(provider, point)) }
        try {
            if (!providersAdded) {
                PROVIDERS.forEach { provider -> addProvider(manager!!, provider) }
                providersAdded = true
            }
            // The first push runs here, so a refusal shows up at once as Failed.
            push()
        } catch (e: Exception) {
            // SecurityException when the app is not the selected mock-location app.
            fail()
            return START_NOT_STICKY
        }
        mutable.value = MockLocationStatus.Active(point)
        // A new point replaces the one being fed.
        feeding?.cancel()
        feeding = scope.launch {
            while (isActive) {
                delay(PUSH_INTERVAL_MS)
                val pushed = runCatching { push() }
                if (pushed.isFailure) {
                    // The user took the mock-location selection away while running.
                    fail()
                    break
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        removeProviders()
        // A failure stays visible until the next start or stop.
        if (mutable.value != MockLocationStatus.Failed) mutable.value = MockLocationStatus.Off
        super.onDestroy()
    }

    private fun fail() {
        mutable.value = MockLocationStatus.Failed
        stopSelf()
    }

    private fun goForeground() {
        val notifications = getSystemService(NotificationManager::class.java)!!
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.mock_location_title), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_logo)
            .setContentTitle(getString(R.string.mock_location_title))
            .setContentText(getString(R.string.mock_location_active))
            .setOngoing(true)
            .setSilent(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION, notification)
        }
    }

    @Suppress("DEPRECATION")
    private fun addProvider(manager: LocationManager, provider: String) {
        // A provider left over from an earlier run is replaced.
        runCatching { manager.removeTestProvider(provider) }
        manager.addTestProvider(
            provider, false, false, false, false, true, true, true,
            Criteria.POWER_LOW, Criteria.ACCURACY_FINE,
        )
        manager.setTestProviderEnabled(provider, true)
    }

    private fun removeProviders() {
        if (!providersAdded) return
        val manager = getSystemService(LocationManager::class.java) ?: return
        PROVIDERS.forEach { provider -> runCatching { manager.removeTestProvider(provider) } }
        providersAdded = false
    }

    /** A complete fix at [point]: Android drops test locations without time and accuracy. */
    private fun fix(provider: String, point: MockCoordinates) = Location(provider).apply {
        latitude = point.latitude
        longitude = point.longitude
        accuracy = 3f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    companion object {
        private const val CHANNEL = "mock_location"
        private const val NOTIFICATION = 2
        private const val LATITUDE = "latitude"
        private const val LONGITUDE = "longitude"
        private const val PUSH_INTERVAL_MS = 1_000L
        private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

        private val mutable = MutableStateFlow<MockLocationStatus>(MockLocationStatus.Off)
        val state: StateFlow<MockLocationStatus> = mutable.asStateFlow()

        /** True when this app is the mock-location app chosen in developer options. */
        fun isSelected(context: Context): Boolean = runCatching {
            val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.packageName)
            } else {
                @Suppress("DEPRECATION")
                ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.packageName)
            }
            mode == AppOpsManager.MODE_ALLOWED
        }.getOrDefault(false)

        /** Starts feeding [point], or moves a running fake location there. */
        fun start(context: Context, point: MockCoordinates) {
            mutable.value = MockLocationStatus.Starting
            val started = runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, MockLocationService::class.java)
                        .putExtra(LATITUDE, point.latitude)
                        .putExtra(LONGITUDE, point.longitude),
                )
            }
            if (started.isFailure) mutable.value = MockLocationStatus.Failed
        }

        /** Stops the fake location; harmless when none is running. */
        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, MockLocationService::class.java)) }
            mutable.value = MockLocationStatus.Off
        }
    }
}
