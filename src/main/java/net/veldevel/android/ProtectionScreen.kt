/*
 * Builds the protection settings screen as two cards between a header and a footer. The first card
 * lets the user pick one of four kill-switch modes. The second card reports the system lockdown
 * state, warns when needed, summarises continuity gaps and opens the system VPN settings. The
 * screen never changes the policy itself: a pick only calls onMode, and the radio selection
 * follows the policy the caller passes back in. KillSwitchOption draws each mode as a row where a
 * tap anywhere selects it.
 */
package net.veldevel.android

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.veldevel.android.vpn.SystemProtection
import net.veldevel.policy.ContinuityLog
import net.veldevel.policy.KillSwitchMode
import net.veldevel.policy.Policy

/**
 * A null system means the lockdown state is unknown, and an empty gaps list means no gaps were
 * recorded; both are the defaults.
 */
@Composable
fun ProtectionScreen(
    policy: Policy,
    onMode: (KillSwitchMode) -> Unit = {},
    system: SystemProtection? = null,
    gaps: List<ContinuityLog.Gap> = emptyList()
) {
    // The context is read here during composition so the button's click lambda can use it later to
    // start the settings activity or show a toast.
    val ctx = LocalContext.current
    // This is true when at least one app, domain rule or IP entry is flagged sensitive, whatever
    // the kill-switch mode is; it only feeds the lockdown warning below.
    val hasSensitive = policy.apps.any { it.sensitive } || policy.domainRules.any { it.sensitive } || policy.ips.any { it.sensitive }
    // The content padding has no top inset because the header item adds its own top padding.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { AppHeader(Modifier.padding(top = 20.dp, bottom = 12.dp)) }
        item {
        Card {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(Icons.Default.Lock, null, tint = Blue)
                Text(stringResource(R.string.kill_mode_title), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.kill_body), color = Muted, style = MaterialTheme.typography.bodyMedium)
                // Each option counts as selected only when policy.killSwitch equals its mode, so
                // exactly one row appears selected; a tap calls onMode and shows no change until
                // the caller recomposes with an updated policy.
                KillSwitchOption(
                    selected = policy.killSwitch == KillSwitchMode.BLOCK_ALL,
                    title = R.string.kill_mode_all,
                    hint = R.string.kill_mode_all_hint,
                    tag = "kill_all",
                    onSelect = { onMode(KillSwitchMode.BLOCK_ALL) }
                )
                KillSwitchOption(
                    selected = policy.killSwitch == KillSwitchMode.SENSITIVE_ONLY,
                    title = R.string.kill_mode_sensitive,
                    hint = R.string.kill_mode_sensitive_hint,
                    tag = "kill_sensitive",
                    onSelect = { onMode(KillSwitchMode.SENSITIVE_ONLY) }
                )
                KillSwitchOption(
                    selected = policy.killSwitch == KillSwitchMode.DIRECT_ONLY,
                    title = R.string.kill_mode_direct,
                    hint = R.string.kill_mode_direct_hint,
                    tag = "kill_direct",
                    onSelect = { onMode(KillSwitchMode.DIRECT_ONLY) }
                )
                KillSwitchOption(
                    selected = policy.killSwitch == KillSwitchMode.OFF,
                    title = R.string.kill_mode_off,
                    hint = R.string.kill_mode_off_hint,
                    tag = "kill_off",
                    onSelect = { onMode(KillSwitchMode.OFF) }
                )
                // The three counts fill the summary in order: for example, 2 sensitive apps, no
                // sensitive domain rules and 1 sensitive IP give the arguments 2, 0 and 1.
                Text(
                    stringResource(
                        R.string.sensitive_summary,
                        policy.apps.count { it.sensitive },
                        policy.domainRules.count { it.sensitive },
                        policy.ips.count { it.sensitive }
                    ),
                    color = Blue,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(stringResource(R.string.kill_applies_next), color = Muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        }
        item {
        // Surface android_lockdown and the measured continuity gaps. Lockdown is
        // mode-independent, so we warn even when the switch is OFF if sensitive
        // routes exist; never claim "protected" while unverified.
        Card {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.protection_gap_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.lockdown_note), color = Muted, style = MaterialTheme.typography.bodySmall)
                Text(
                    stringResource(
                        when {
                            // The null check comes first so the next branch can read
                            // system.lockdown through a smart cast.
                            system == null -> R.string.lockdown_state_unknown
                            system.lockdown -> R.string.lockdown_state_on
                            else -> R.string.lockdown_state_off
                        }
                    ),
                    modifier = Modifier.testTag("lockdown_state"),
                    style = MaterialTheme.typography.titleSmall
                )
                // The warning shows whenever lockdown is not confirmed on, whether system is null
                // or reports it off, and there is a sensitive entry or any gap. For example, a
                // null system, no sensitive entries and one gap still show the warning; a lockdown
                // value of true always hides it.
                if (system?.lockdown != true && (hasSensitive || gaps.isNotEmpty())) {
                    Text(
                        stringResource(R.string.lockdown_warning),
                        modifier = Modifier.testTag("lockdown_warning"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The summary uses the number of gaps and the seconds of the final element in the
                // list, cut to a whole number by toInt, so 3.9 seconds shows as 3.
                Text(
                    if (gaps.isEmpty()) stringResource(R.string.gaps_none)
                    else stringResource(R.string.gaps_summary, gaps.size, gaps.last().seconds.toInt()),
                    modifier = Modifier.testTag("gaps"),
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall
                )
                // Deep-link to system VPN settings where the user can enable
                // Always-On VPN + Block unassigned apps.
                OutlinedButton(onClick = {
                    try {
                        // The click asks the system to open its VPN settings screen; catching
                        // Throwable makes a device with no such activity show a short toast
                        // instead of crashing.
                        ctx.startActivity(android.content.Intent(android.provider.Settings.ACTION_VPN_SETTINGS))
                    } catch (e: Throwable) {
                        android.widget.Toast.makeText(ctx, R.string.settings_missing, android.widget.Toast.LENGTH_SHORT).show()
                    }
                }) { Text(stringResource(R.string.open_vpn_settings)) }
            }
        }
        }
        item { AppFooter(Modifier.padding(top = 8.dp)) }
    }
}

/** The page heading. */
@Composable
private fun AppHeader(modifier: Modifier = Modifier) {
    Box(modifier) { Heading(R.string.protection_title) }
}

/** The privacy card that closes the page. */
@Composable
private fun AppFooter(modifier: Modifier = Modifier) {
    Card(modifier, content = privacyCardContent)
}

/**
 * The whole row is selectable with the radio-button role, so a tap anywhere on it calls onSelect
 * and accessibility services announce it as a radio option.
 */
@Composable
private fun KillSwitchOption(
    selected: Boolean,
    @StringRes title: Int,
    @StringRes hint: Int,
    tag: String,
    onSelect: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .testTag(tag),
        verticalAlignment = Alignment.Top
    ) {
        // onClick is null so the radio button is not a second click target; the row's selectable
        // modifier handles every tap.
        RadioButton(selected = selected, onClick = null, modifier = Modifier.padding(top = 2.dp, end = 12.dp))
        // The weight lets the title and hint take the width left after the radio button and wrap
        // inside it.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
            Text(stringResource(hint), color = Muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
/**
 * With a default Policy and no system, the preview shows the unknown lockdown state and the
 * no-gaps text.
 */
@Preview(showBackground = true) @Composable private fun ProtectionPreview() { SangTheme { ProtectionScreen(Policy()) } }
