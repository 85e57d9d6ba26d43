package net.veldevel.android.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.veldevel.android.vpn.Diagnostics

fun isTrustedDownload(url: String): Boolean =
    url.startsWith("https://updates.example/") || url.startsWith("https://www.updates.example/")

object AppUpdater {
    // A staged package as recorded in prefs. pending() returns one only when the file exists and
    // the URL passes isTrustedDownload.
    data class Pending(val version: String, val url: String)

    private val state = MutableStateFlow<UpdateProgress>(UpdateProgress.Idle)
    val progress: StateFlow<UpdateProgress> = state
    // SupervisorJob keeps one failed download from cancelling the scope, so later start calls can
    // still launch.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var lastApp: Context? = null   // context captured at commit time, for installerResult calls without one

    // Falls back to internal storage when external files are unavailable. mkdirs runs on every
    // call, so the directory exists before any file access.
    private fun directory(app: Context): File =
        File(app.getExternalFilesDir(null) ?: app.filesDir, "updates").apply { mkdirs() }

    internal fun file(app: Context) = File(directory(app), "update.apk")
    private fun partialFile(app: Context) = File(directory(app), "update.apk.part")
    internal fun prefs(app: Context) = app.getSharedPreferences("sang_update", Context.MODE_PRIVATE)

    // Only the staged update's own keys: the file is shared with the beta opt-in and the
    // dismissed version, which stay.
    private fun forgetStaged(app: Context) = prefs(app).edit().remove("version").remove("url").apply()

    /**
     * Test setting: the system property `veldevel.updates` ("host:port") carries downloads through
     * a download host on this machine (an HTTP CONNECT tunnel, so TLS is still checked against the
     * URL's host). Unset: the connection opens as always.
     */
    private fun downloadProxy(): Proxy? = System.getProperty("veldevel.updates")?.takeIf { it.isNotBlank() }?.let {
        Proxy(Proxy.Type.HTTP, InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()))
    }

    /**
     * Drop a staged package once this app has caught up to it.
     */
    fun cleanupInstalled(context: Context) {
        val app = context.applicationContext
        // With no recorded pending update, there is nothing to compare.
        if (pending(app) == null) return
        // Every package lookup is guarded: a failure here leaves the staged package in place.
        val installed = runCatching {
            @Suppress("DEPRECATION")
            PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0))
        }.getOrNull() ?: return
        val staged = runCatching {
            @Suppress("DEPRECATION")
            app.packageManager.getPackageArchiveInfo(file(app).path, 0)?.let {
                PackageInfoCompat.getLongVersionCode(it)
            }
        }.getOrNull()
        // If the archive can't be parsed, staged is null and the files stay. Once the installed
        // version code is at or above the staged one, every trace is removed.
        if (staged != null && staged <= installed) {
            file(app).delete()
            partialFile(app).delete()
            forgetStaged(app)
        }
    }

    /** A staged package with its recorded version and trusted URL, or null. */
    fun pending(context: Context): Pending? {
        val app = context.applicationContext
        val file = file(app)
        val version = prefs(app).getString("version", null).orEmpty()
        val url = prefs(app).getString("url", null).orEmpty()
        return if (file.isFile && version.isNotEmpty() && isTrustedDownload(url)) {
            Pending(version, url)
        } else {
            null
        }
    }

    /**
     * The user opted in: resume from a verified staged package when available,
     * download if needed, then commit to the system installer. One session at a
     * time.
     */
    fun start(context: Context, url: String, version: String) {
        val app = context.applicationContext
        if (job?.isActive == true) return
        // Installing lasts until installerResult, so the same package can't be committed twice.
        if (state.value is UpdateProgress.Installing) return
        if (!isTrustedDownload(url)) {
            state.value = UpdateProgress.Failed
            return
        }
        if (!app.packageManager.canRequestPackageInstalls()) {
            state.value = UpdateProgress.NeedsPermission
            // Best effort: the "install unknown apps" special page for this package.
            runCatching {
                app.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            return
        }
        state.value = UpdateProgress.Downloading(0, 0)
        job = scope.launch {
            try {
                // The staged file is reused only for the same requested version, and it is still
                // re-verified before commit.
                val existing = pending(app)?.takeIf { it.version == version }
                val apk = if (
                    existing != null &&
                    matchesThisApp(app, file(app), version = version)
                ) {
                    file(app)
                } else {
                    // Stale, missing or wrong-version — fetch fresh and verify the
                    // package identity, so nothing unverified reaches the installer.
                    // The download replaces the staged file, so its old record goes first.
                    forgetStaged(app)
                    val freshApk = download(app, url) { read, total ->
                        state.value = UpdateProgress.Downloading(read, total)
                    }
                    if (!matchesThisApp(app, freshApk, version = version)) {
                        error("downloaded package is not this app's update")
                    }
                    freshApk
                }

                // Prefs are written only after verification, so pending() never pairs a version
                // with an unverified file.
                prefs(app).edit()
                    .putString("version", version)
                    .putString("url", url)
                    .apply()
                state.value = UpdateProgress.Installing
                commit(app, apk)
            } catch (error: CancellationException) {
                // Rethrown so that cancellation ends the coroutine instead of being reported as
                // Failed.
                throw error
            } catch (error: Exception) {
                // Class name only, not the message.
                Diagnostics.add(
                    "update failed: ${error.javaClass.simpleName}",
                )
                state.value = UpdateProgress.Failed
            }
        }
    }

    internal fun installerResult(
        status: Int,
        context: Context? = null,
    ) {
        state.value =
            when (status) {
                PackageInstaller.STATUS_SUCCESS -> {
                    // The installed package is consumed; fall back to the context
                    // captured at commit time when none is given.
                    val app = context?.applicationContext ?: lastApp
                    if (app != null) {
                        runCatching { file(app).delete() }
                        forgetStaged(app)
                    }
                    UpdateProgress.Idle
                }
                // The staged package and prefs are kept, so a later start can reuse them without
                // downloading.
                PackageInstaller.STATUS_FAILURE_ABORTED -> {
                    // The user dismissed the installer: not an error.
                    UpdateProgress.Idle
                }
                else -> UpdateProgress.Failed
            }
    }

    internal fun download(app: Context, url: String, onProgress: (Long, Long) -> Unit): File {
        val destination = file(app)
        val partialFile = partialFile(app)
        val connection = (downloadProxy()?.let { URL(url).openConnection(it) } ?: URL(url).openConnection()) as HttpURLConnection
        try {
            // Redirects are not followed: only the checked URL is fetched.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "status ${connection.responseCode}"
            }
            // This is -1 when the server sends no length. The size check is then skipped, and the
            // progress total is -1.
            val expected = connection.contentLengthLong
            var received = 0L
            var lastReported = 0L
            connection.inputStream.use { input ->
                partialFile.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) {
                            break
                        }
                        output.write(buffer, 0, count)
                        received += count
                        // Reports at most once per 256 KiB. With full 64 KiB reads, that is every
                        // fourth read.
                        if (received - lastReported >= 256 * 1024) {
                            lastReported = received
                            onProgress(received, expected)
                        }
                    }
                }
            }
            // Fail closed on a truncated transfer: a complete package can never
            // differ from its Content-Length.
            if (expected >= 0 && received != expected) {
                error("incomplete download")
            }
            // Promote only after completion, so an interrupted download never
            // leaves a finalized-looking partial package.
            if (!partialFile.renameTo(destination)) {
                error("could not finalize downloaded update")
            }
            // A final report covers the tail left after the last 256 KiB step.
            onProgress(received, expected)
        } finally {
            connection.disconnect()
        }
        return destination
    }

    internal fun matchesThisApp(app: Context, file: File, version: String): Boolean {
        @Suppress("DEPRECATION")
        val archive = app.packageManager.getPackageArchiveInfo(file.path, 0) ?: return false
        @Suppress("DEPRECATION")
        val installed = app.packageManager.getPackageInfo(app.packageName, 0)
        // The staged package must be this app, at the expected version, and newer
        // than the installed one.
        return archive.packageName == app.packageName &&
            archive.versionName == version &&
            PackageInfoCompat.getLongVersionCode(archive) > PackageInfoCompat.getLongVersionCode(installed)
    }

    internal fun commit(app: Context, file: File) {
        lastApp = app  // lets installerResult clean up when called without a context
        val installer = app.packageManager.packageInstaller
        val params =
            PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            ).apply {
                // Ties the session to this package, so the installer rejects a package with a
                // different name.
                setAppPackageName(app.packageName)
                // setRequireUserAction exists only from API 31.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Skip the confirmation where the platform allows it.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            file.inputStream()
                .use { input ->
                    session
                        .openWrite("update.apk", 0, file.length())
                        .use { output ->
                            input.copyTo(output)
                            // fsync flushes the written bytes before the session is committed.
                            session.fsync(output)
                        }
                }
            val statusIntent =
                Intent(app, UpdateResultReceiver::class.java).apply {
                    // Limits delivery of the status broadcast to this app.
                    setPackage(app.packageName)
                }
            val callback =
                PendingIntent.getBroadcast(
                    app,
                    sessionId,
                    statusIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
            session.commit(callback.intentSender)
        }
    }
}
