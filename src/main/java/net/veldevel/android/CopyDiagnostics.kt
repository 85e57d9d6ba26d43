/*
 * Collects a network probe of the stored selected host and a dump of the version and tunnel phase,
 * copies them as plain text, shows a toast, then sets testing to false.
 */
package net.veldevel.android

import androidx.compose.runtime.MutableState

/** Runs the connectivity probe against the selected server and copies the report to the clipboard. */
internal suspend fun copyDiagnostics(version: String, context: android.content.Context, testing: MutableState<Boolean>) {
    // Any failure reading the store yields a null host, which the probe still receives.
    val host = runCatching { net.veldevel.android.account.AccountStore(context).read()?.selected?.host }.getOrNull()
    val probe = runCatching { net.veldevel.android.vpn.NetworkProbe.run(context, host) }.getOrDefault("")
    val report = net.veldevel.android.vpn.Diagnostics.dump(
        version,
        net.veldevel.android.vpn.TunnelRuntime.state.value.phase.name,
    ) + probe
    val cm = context.getSystemService(android.content.ClipboardManager::class.java)
    // With no clipboard service nothing is copied, yet the toast still shows.
    cm?.setPrimaryClip(android.content.ClipData.newPlainText("diagnostics", report))
    android.widget.Toast.makeText(context, net.veldevel.android.R.string.diagnostics_copied, android.widget.Toast.LENGTH_SHORT).show()
    testing.value = false
}
