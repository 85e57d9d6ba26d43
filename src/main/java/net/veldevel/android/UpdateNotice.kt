package net.veldevel.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import net.veldevel.android.update.AppUpdater
import net.veldevel.android.update.ReleaseRepository
import net.veldevel.android.update.UpdateProgress
import net.veldevel.android.update.downloadFor
import net.veldevel.android.update.isNewerVersion
import net.veldevel.android.update.isTrustedDownload

/** A newer build to offer: its version name and the download URL for this device. */
data class UpdateOffer(val version: String, val url: String)

/** The version name of the app installed on this device, read from the
 *  package manager. Blank when it can't be read. */
fun installedVersion(context: Context): String = try {
    // versionName may be null, so it falls back to blank like a read failure.
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
} catch (_: Throwable) {
    ""
}

/**
 * The android build worth surfacing, or null. The release's android entry is
 * checked first; otherwise the build pending in [AppUpdater] is offered when it
 * is newer than the installed one. [beta] is passed on to the repository.
 * Any failure other than cancellation yields null.
 */
suspend fun findUpdate(
    context: Context,
    releases: ReleaseRepository,
    beta: Boolean = false,
): UpdateOffer? = try {
    val release = releases.latest(beta)
    val androidEntry = release.android
    val manifest = AppUpdater.pending(context)
    // The release's own android entry wins. The pending AppUpdater build is offered only when that
    // entry is absent or not newer than the installed version.
    if (androidEntry != null && isNewerVersion(androidEntry.version, installedVersion(context))) {
        UpdateOffer(
            version = androidEntry.version,
            url = downloadFor(androidEntry, release.page, Build.SUPPORTED_ABIS.toList())
        )
    } else if (manifest != null && isNewerVersion(manifest.version, installedVersion(context))) {
        UpdateOffer(version = manifest.version, url = manifest.url)
    } else {
        null
    }
} catch (cause: CancellationException) {
    // Cancellation must propagate to the caller; without this rethrow, the Exception catch below
    // would turn it into a null result.
    throw cause
} catch (_: Exception) {
    null
}

/** The live status under the modal body. */
@Composable
fun UpdateStatusLines(progress: UpdateProgress) {
    when (progress) {
        is UpdateProgress.Downloading -> {
            // A total of zero or less means the size is unknown, which shows the indeterminate bar
            // and text. The ratio is clamped, so done beyond total shows 100. For example, 512 of
            // 2048 gives 0.25, shown as 25.
            val fraction = if (progress.total > 0) (progress.done.toFloat() / progress.total).coerceIn(0f, 1f) else null
            Text(
                text = if (fraction == null) stringResource(R.string.update_downloading_unknown) else stringResource(R.string.update_downloading, (fraction * 100).toInt()),
                style = MaterialTheme.typography.bodySmall,
            )
            if (fraction == null) LinearProgressIndicator(Modifier.fillMaxWidth()) else LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
        }

        UpdateProgress.Installing -> {
            Text(stringResource(R.string.update_installing), style = MaterialTheme.typography.bodySmall)
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }

        UpdateProgress.NeedsPermission -> Text(stringResource(R.string.update_allow_install), style = MaterialTheme.typography.bodySmall)
        UpdateProgress.Failed -> Text(stringResource(R.string.update_failed), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        UpdateProgress.Idle -> Unit
    }
}

/**
 * A new start is allowed from Failed and NeedsPermission as well as Idle. Downloading and
 * Installing block a second start.
 */
fun UpdateProgress.canStart(): Boolean = this is UpdateProgress.Idle || this is UpdateProgress.Failed || this is UpdateProgress.NeedsPermission

/** Opens the download URL in an external app, only when it is trusted. */
fun openDownload(context: Context, url: String) {
    // When trustedDownload is false, nothing is opened and the call silently does nothing.
    if (isTrustedDownload(url)) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and
        // starting an activity from a non-activity context without it throws.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * Modal announcing a newer release. The update downloads in-app through
 * [AppUpdater]; when that fails, the browser download is offered instead.
 */
@Composable
fun UpdateDialog(offer: UpdateOffer, context: Context, onLater: () -> Unit) {
    // The shared downloader's state drives the dialog: the confirm button is
    // enabled only while a download can be started.
    val progress by AppUpdater.progress.collectAsState()
    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = {
            TextButton(
                onClick = { AppUpdater.start(context, offer.url, offer.version) },
                enabled = progress.canStart(),
            ) {
                updateNowButtonText()
            }
        },
        dismissButton = { TextButton(onClick = onLater) { updateLaterButtonText() } },
        title = updateModalTitleText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.update_modal_body, offer.version))
                UpdateStatusLines(progress)
                // The browser fallback appears only after the in-app download has failed.
                if (progress is UpdateProgress.Failed) {
                    TextButton(onClick = { openDownload(context, offer.url) }) { downloadUpdateButtonText() }
                }
            }
        },
    )
}
