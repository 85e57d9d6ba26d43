/*
 * Builds the About screen as one scrolling column: a logo tile, a main card with name, motto,
 * version, beta switch, update status and action buttons, a website card and a legal-links card.
 * Update state lives in a single status value that the check functions overwrite with the result
 * of updateStatus, which asks the release repository and the in-app updater. A normal check
 * cancels the previous one through a remembered job, so only the latest check can assign status.
 * The beta switch persists to shared preferences before it triggers a check. Link buttons start
 * ACTION_VIEW intents and ignore failures.
 */
package net.veldevel.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.veldevel.android.update.AppUpdater
import net.veldevel.android.update.ReleaseEntry
import net.veldevel.android.update.ReleaseRepository
import net.veldevel.android.update.UpdateProgress
import net.veldevel.android.update.downloadFor
import net.veldevel.android.update.isNewerVersion

// Page links open the system browser via ACTION_VIEW.

/** "About" — the app name, motto, version, beta opt-in and in-app update. */
@Composable
fun AboutScreen(releases: ReleaseRepository) {
    // One context serves the package lookup, preferences, update calls and diagnostics below.
    val context = LocalContext.current
    // versionName from the package info.
    val version = remember {
        // runCatching turns a failed package lookup into null, and orEmpty also covers a null
        // versionName, so version is never null. remember has no keys, so this runs once per
        // composition entry.
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull().orEmpty()
    }
    // Starts as Checking so the progress bar and the disabled Check button show from the first
    // frame, before the launched check runs.
    var status by remember { mutableStateOf<UpdateStatus>(UpdateStatus.Checking) }
    val scope = rememberCoroutineScope()
    // Covers only the beta-channel check, which runs outside checkJob and never sets status to
    // Checking.
    var betaLoading by remember { mutableStateOf(false) }
    // Kept as the MutableState object rather than a delegated var, so the state itself can be
    // handed to copyDiagnostics.
    val testing = remember { mutableStateOf(false) }
    // Holds the most recent check() coroutine so the next call can cancel it.
    val checkJob = remember { mutableStateOf<Job?>(null) }

    // Opt-in beta versions, persisted.
    val prefs = remember { context.getSharedPreferences("sang_update", Context.MODE_PRIVATE) }
    // Read from preferences once. Later changes come only from the switch, which writes both this
    // state and the preference.
    var getBetaVersions by remember { mutableStateOf(prefs.getBoolean("beta", false)) }

    // Checks for an update; the beta flag is read when the check runs.
    fun check() {
        // Set synchronously, so the Check button at the bottom is disabled in the same frame as
        // the tap, not after the coroutine starts.
        status = UpdateStatus.Checking
        // Cancelling stops an older check at its next suspension point. updateStatus rethrows the
        // cancellation, so the older coroutine skips its assignment, and toggling the switch twice
        // quickly leaves only the second result.
        checkJob.value?.cancel()
        checkJob.value = scope.launch {
            // The flag is read at call time, so the switch must update getBetaVersions before
            // calling check(). The status is assigned once, after every branch has decided, so
            // the UI shows Checking until the result is complete.
            status = updateStatus(releases, context, version, getBetaVersions)
        }
    }

    // One look at the beta channel, whatever the switch says; done runs once the answer is in.
    suspend fun betaCheck(context: Context, version: String, done: () -> Unit) {
        // Not stored in checkJob, so check() does not cancel it. Whichever of this and a regular
        // check finishes last sets status.
        try {
            status = updateStatus(releases, context, version, beta = true)
        } finally {
            // Runs on cancellation too, for example when the screen leaves composition, so
            // betaLoading cannot stay true and keep the beta button disabled.
            done()
        }
    }

    // Start the check when the screen appears.
    LaunchedEffect(Unit) {
        // The Unit key runs this once each time the screen enters composition, not on
        // recomposition.
        check()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            // An aspect ratio of 1.28 makes the height width divided by 1.28, for example 320dp
            // wide gives 250dp tall.
            LogoTile(
                modifier = Modifier.fillMaxWidth().aspectRatio(1.28f),
                withRule = true,
            )
        }
        item {
            Card {
                Column(
                    Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            painter = painterResource(R.drawable.ic_stone),
                            contentDescription = null,
                            modifier = Modifier.size(56.dp),
                            tint = Color.Unspecified,
                        )
                        Column(Modifier.padding(start = 16.dp)) {
                            Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleLarge)
                            Text(stringResource(Mottos.current),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }

                    Ltr {
                        // Shows a dash when the package lookup yielded nothing.
                        Text(stringResource(R.string.about_version, version.ifEmpty { "—" }))
                    }

                    // Opt-in beta versions.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.get_beta_versions), modifier = Modifier.weight(1f))
                        // Order matters: the state is set first so check() reads the new value,
                        // and the preference is saved with apply(), which writes asynchronously
                        // and does not block the tap.
                        Switch(
                            checked = getBetaVersions,
                            onCheckedChange = {
                                getBetaVersions = it
                                prefs.edit().putBoolean("beta", it).apply()
                                check()
                            },
                        )
                    }

                    HorizontalDivider()

                    Text(
                        when (val s = status) {
                            UpdateStatus.Checking -> stringResource(R.string.checking_updates)
                            UpdateStatus.Current -> stringResource(R.string.up_to_date)
                            UpdateStatus.Unknown -> stringResource(R.string.no_release_info)
                            UpdateStatus.Failed -> stringResource(R.string.update_check_failed)
                            is UpdateStatus.Available -> stringResource(R.string.update_available, s.entry.version)
                        },
                        color = when (status) {
                            is UpdateStatus.Available -> MaterialTheme.colorScheme.primary
                            UpdateStatus.Failed -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.onSurface
                        },
                    )

                    // Shown only during a regular check. The beta check has its own bar below.
                    if (status == UpdateStatus.Checking) LinearProgressIndicator(Modifier.fillMaxWidth())

                    // Download & install (in-app) when an update exists.
                    (status as? UpdateStatus.Available)?.let { av ->
                        val progress by AppUpdater.progress.collectAsState()
                        val canStart = progress.canStart()
                        Button(
                            onClick = { AppUpdater.start(context, av.url, av.entry.version) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = canStart,
                        ) { Text(stringResource(R.string.download_install)) }
                        UpdateStatusLines(progress)
                        // The browser fallback uses the same url as the in-app download and
                        // appears only after that download reports Failed.
                        if (progress is UpdateProgress.Failed) {
                            OutlinedButton(onClick = { openDownload(context, av.url) }, modifier = Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.download_browser))
                            }
                        }
                    }

                    // Check for beta versions.
                    OutlinedButton(
                        onClick = {
                            betaLoading = true
                            scope.launch { betaCheck(context, version) { betaLoading = false } }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !betaLoading,
                    ) { Text(stringResource(R.string.check_beta_versions)) }
                    // Tied to betaLoading, which betaCheck's done callback clears.
                    if (betaLoading) LinearProgressIndicator(Modifier.fillMaxWidth())

                    // ::check refers to the local function. Disabled while status is Checking,
                    // which check() itself sets.
                    OutlinedButton(
                        onClick = ::check,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = status != UpdateStatus.Checking,
                    ) { Text(stringResource(R.string.check_for_updates)) }

                    // Probes the network and copies the report; disabled while the probe runs.
                    OutlinedButton(
                        onClick = { testing.value = true; scope.launch { copyDiagnostics(version, context, testing) } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !testing.value,
                    ) { Text(stringResource(R.string.diagnostics_copy)) }
                    if (testing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        }

        item { EverywhereCard() }

        item { LegalCard() }
    }
}

/** The update status for the stable or, with [beta], the beta channel. */
private suspend fun updateStatus(
    releases: ReleaseRepository,
    context: Context,
    version: String,
    beta: Boolean,
): UpdateStatus = try {
    // Anything thrown by the repository, including network errors, falls through to the Exception
    // handler and becomes Failed.
    val info = releases.latest(beta)
    val entry = info.android
    // A pending in-app download newer than the running build surfaces as
    // "update available".
    val pending = AppUpdater.pending(context)
    // Branch order: no android entry but a pending download that isNewerVersion accepts gives
    // Available from the pending one. No entry otherwise gives Unknown. An entry newer than the
    // running version gives that entry. An entry that is not newer still loses to a newer pending
    // download. Everything else is Current.
    if (entry == null && pending != null && isNewerVersion(pending.version, version)) {
        // The pending record has only a version and url, so a minimal ReleaseEntry with an empty
        // map is built. The UI reads only entry.version from it.
        UpdateStatus.Available(ReleaseEntry(pending.version, emptyMap()), pending.url)
    } else if (entry == null) {
        UpdateStatus.Unknown
    } else if (isNewerVersion(entry.version, version)) {
        // Pick the download for this device's ABIs.
        val url = downloadFor(entry, info.page, Build.SUPPORTED_ABIS.toList())
        UpdateStatus.Available(entry, url)
    } else if (pending != null && isNewerVersion(pending.version, version)) {
        UpdateStatus.Available(ReleaseEntry(pending.version, emptyMap()), pending.url)
    } else UpdateStatus.Current
} catch (e: CancellationException) {
    // Rethrown so a cancelled check propagates cancellation instead of reporting Failed. On the
    // JVM, the coroutine cancellation type is this class.
    throw e
} catch (e: Exception) {
    // Only Exception is caught, so Errors still propagate.
    UpdateStatus.Failed
}

/**
 * The app's stone on a gradient tile with its tagline; [withRule] draws a short rule between the
 * two.
 */
@Composable
private fun LogoTile(modifier: Modifier = Modifier, withRule: Boolean = false) {
    // The gradient is the same two colours as EverywhereCard, clipped to 24dp corners.
    Box(
        modifier.background(
            Brush.linearGradient(listOf(Color(0xFF24457F), Color(0xFF14233F))),
            RoundedCornerShape(24.dp),
        ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_stone),
                contentDescription = null,
                modifier = Modifier.size(112.dp),
                tint = Color.Unspecified,
            )
            // The rule is 64dp wide and sits between the icon and the tagline.
            if (withRule) HorizontalDivider(Modifier.width(64.dp))
            Text(
                stringResource(R.string.about_tagline),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** "Available in every language" card linking to the website. */
@Composable
private fun EverywhereCard() {
    val context = LocalContext.current
    // runCatching swallows a failed startActivity, for example when no app handles the intent, so
    // the tap simply does nothing.
    val link: () -> Unit = {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example")),
            )
        }
    }
    Column(
        Modifier.fillMaxWidth()
            .background(
                Brush.linearGradient(listOf(Color(0xFF24457F), Color(0xFF14233F))),
                RoundedCornerShape(24.dp),
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.about_everywhere_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.about_everywhere_body), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Button(onClick = link, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.about_everywhere_link)) }
        // Uses the same link lambda as the button above, so both open the same page.
        TextButton(onClick = link, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.about_rate_review)) }
    }
}

/** Terms and privacy links. */
@Composable
private fun LegalCard() {
    val context = LocalContext.current
    // The page name becomes a path segment with a trailing slash. Failures are swallowed the same
    // way as in EverywhereCard.
    val open: (String) -> Unit = { page ->
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/$page/"))) }
    }
    Card {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.legal_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            OutlinedButton(
                onClick = { open("terms") },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.legal_terms)) }
            OutlinedButton(
                onClick = { open("privacy") },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.legal_privacy)) }
        }
    }
}

@Preview(showBackground = true)
@Composable private fun AboutPreview() = SangTheme { }
