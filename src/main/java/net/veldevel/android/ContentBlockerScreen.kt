/*
 * Renders the content-filter settings page and its app-exemption picker from one Policy snapshot,
 * which it only reads; every change leaves through a callback, so the caller must produce an
 * updated Policy and recompose before switches and lists change. Only UI-local state (the two text
 * inputs, the dialog flag, the pending confirmation and the picker's search text) lives here, kept
 * in rememberSaveable so it survives configuration changes. Turning on MALWARE or PHISHING is held
 * back behind a confirmation dialog before onEnabled runs. Exempt apps are chosen in
 * ExemptAppsDialog and listed with names looked up in the apps list.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.veldevel.policy.ContentFilter
import net.veldevel.policy.Policy
import net.veldevel.policy.filterEnabled

/**
 * The apps list is used only to show readable names and to fill the picker; with the default empty
 * list, exempt entries show raw package names and the picker has nothing to offer.
 */
@Composable
fun ContentBlockScreen(
    policy: Policy,
    onEnabled: (ContentFilter, Boolean) -> Unit,
    onBlock: (String) -> Unit,
    onRemoveBlock: (String) -> Unit,
    onAllow: (String) -> Unit,
    onRemoveAllow: (String) -> Unit,
    apps: List<InstalledApp> = emptyList(),
    onExemptApp: (String, Boolean) -> Unit = { _, _ -> },
) {
    var showExemptDialog by rememberSaveable { mutableStateOf(false) }
    // Neither input field is cleared after its button is pressed; nothing in this function resets
    // customInput or allowInput.
    var customInput by rememberSaveable { mutableStateOf("") }
    var allowInput by rememberSaveable { mutableStateOf("") }
    // A dangerous filter waiting for explicit confirmation before being enabled.
    var pendingConfirm by rememberSaveable { mutableStateOf<String?>(null) }

    // The dialog stays up as long as pendingConfirm holds a name. Confirm turns the stored name
    // back into the enum with valueOf and clears the state before calling onEnabled. Cancel or
    // dismiss only clear it, so the switch stays off, because its checked value comes from policy.
    // The title picks the phishing text only for "PHISHING" and the malware text otherwise, while
    // the body uses malware_confirm in both cases.
    if (pendingConfirm != null) {
        AlertDialog(
            onDismissRequest = { pendingConfirm = null },
            confirmButton = {
                TextButton(onClick = {
                    val filter = ContentFilter.valueOf(checkNotNull(pendingConfirm))
                    pendingConfirm = null
                    onEnabled(filter, true)
                }) { Text(stringResource(R.string.confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingConfirm = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = {
                Text(
                    stringResource(
                        if (pendingConfirm == "PHISHING") R.string.phishing_confirm_title
                        else R.string.malware_confirm_title,
                    ),
                )
            },
            text = { Text(stringResource(R.string.malware_confirm)) },
        )
    }

    if (showExemptDialog) {
        ExemptAppsDialog(
            policy = policy,
            apps = apps,
            onExemptApp = onExemptApp,
            onDismiss = { showExemptDialog = false },
        )
    }

    // Items appear in this order: top spacer, one card per filter, spacer, allow-exception card
    // and its domains, exempt-apps card and its apps, custom-block card and its domains, bottom
    // spacer.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Spacer(Modifier.height(64.dp))
        }
        // A plain loop inside the LazyColumn builder adds one item per ContentFilter entry, in
        // declaration order, with no explicit keys.
        for (filter in ContentFilter.entries) {
            item {
                Card {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            modifier = Modifier.height(50.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                stringResource(filterLabel(filter)),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // The checked state is always computed from policy and never held
                            // locally, so a toggle shows no change until the caller passes a
                            // Policy that reflects onEnabled.
                            Switch(
                                checked = policy.filterEnabled(filter),
                                onCheckedChange = { on ->
                                    if (on && filter in setOf(ContentFilter.MALWARE, ContentFilter.PHISHING)) {
                                        pendingConfirm = filter.name
                                    } else {
                                        onEnabled(filter, on)
                                    }
                                },
                                modifier = Modifier
                                    .testTag(filter.key)
                                    .scale(0.8f),
                            )
                        }
                        // Only the SAFE_SEARCH card carries the extra hint line under its switch.
                        if (filter == ContentFilter.SAFE_SEARCH) {
                            Text(
                                stringResource(R.string.safe_search_hint),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }

        item {
            Spacer(Modifier.height(32.dp))
        }

        item {
            Card {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        stringResource(R.string.ad_exceptions),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The text direction is forced to left-to-right so domain names lay out the
                    // same in right-to-left locales, and the Uri keyboard type suits typing host
                    // names.
                    OutlinedTextField(
                        value = allowInput,
                        onValueChange = { allowInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.domain_hint)) },
                        textStyle = TextStyle(textDirection = TextDirection.Ltr),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        singleLine = true,
                    )
                    // The raw field text goes to onAllow with no trimming or validation here. The
                    // button is disabled while the text is blank, which includes whitespace-only
                    // input.
                    FilledTonalButton(
                        onClick = { onAllow(allowInput) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = allowInput.isNotBlank(),
                    ) {
                        Text(stringResource(R.string.unblock_tracker))
                    }
                }
            }
        }

        // Each list is a sorted copy, so entries show alphabetically. The key prefix keeps
        // LazyColumn keys unique across the three lists: "example.com" present in both allowed and
        // blocked domains gets the keys "allow:example.com" and "block:example.com" rather than a
        // duplicate.
        items(policy.allowedDomains.sorted(), key = { "allow:$it" }) { domain ->
            DomainRow(domain, R.string.restore_tracker) { onRemoveAllow(domain) }
        }

        item {
            Card {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        stringResource(R.string.filter_exempt_apps),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        stringResource(R.string.filter_exempt_apps_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The button shows only an Add icon, whose content description supplies the
                    // accessible label. "exempt_add" is the test tag that opens the picker.
                    FilledTonalButton(
                        onClick = { showExemptDialog = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("exempt_add"),
                    ) {
                        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add))
                    }
                }
            }
        }

        // Exempt packages are listed even if they are not in apps. The name lookup is a linear
        // scan per row and falls back to the package name when no InstalledApp matches.
        items(policy.filterExemptApps.sorted(), key = { "exempt:$it" }) { pkg ->
            val label = apps.firstOrNull { it.packageName == pkg }?.name ?: pkg
            // Removing passes false to the same callback the picker uses for toggling.
            DomainRow(label, R.string.remove) { onExemptApp(pkg, false) }
        }

        item {
            Card {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        stringResource(R.string.custom_blocks),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    OutlinedTextField(
                        value = customInput,
                        onValueChange = { customInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.domain_hint)) },
                        textStyle = TextStyle(textDirection = TextDirection.Ltr),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        singleLine = true,
                    )
                    // As with the allow field, the untrimmed text goes to onBlock, and the button
                    // is disabled while the input is blank.
                    FilledTonalButton(
                        onClick = { onBlock(customInput) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = customInput.isNotBlank(),
                    ) {
                        Text(stringResource(R.string.block_tracker))
                    }
                }
            }
        }

        items(policy.blockedDomains.sorted(), key = { "block:$it" }) { domain ->
            DomainRow(domain, R.string.remove) { onRemoveBlock(domain) }
        }

        item {
            Spacer(Modifier.height(64.dp))
        }
    }
}

/**
 * Shared row for allowed domains, blocked domains and exempt apps. removeLabel is a string
 * resource id used as the delete icon's content description. The text is forced left-to-right like
 * the domain inputs.
 */
@Composable
fun DomainRow(
    domain: String,
    removeLabel: Int,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = domain,
            modifier = Modifier.weight(1f),
            style = TextStyle(textDirection = TextDirection.Ltr),
        )
        IconButton(onClick = onRemove) {
            Icon(Icons.Default.Delete, contentDescription = stringResource(removeLabel))
        }
    }
}

/** Searchable list of apps that bypass content filtering. System apps are hidden unless already exempt. */
@Composable
private fun ExemptAppsDialog(
    policy: Policy,
    apps: List<InstalledApp>,
    onExemptApp: (String, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // The search text lives only in this dialog's composition and starts empty each time the
    // dialog opens.
    var search by rememberSaveable { mutableStateOf("") }
    // The filter is recomputed on every recomposition. A system app is kept only if it is already
    // exempt, so it can still be switched off. A non-system app matches when its name or package
    // name contains the search text, ignoring case. An empty search keeps every non-system app,
    // since contains("") is true; "map" would match a name "Maps" or a package "com.x.maps".
    val candidates = apps.filter {
        if (it.system && it.packageName !in policy.filterExemptApps) return@filter false
        it.name.contains(search, ignoreCase = true) ||
            it.packageName.contains(search, ignoreCase = true)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.confirm)) } },
        title = { Text(stringResource(R.string.filter_exempt_apps_pick)) },
        text = {
            Column {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.search_apps)) },
                    singleLine = true,
                )
                // The height cap keeps the list scrolling inside the dialog instead of growing
                // with the number of candidates.
                LazyColumn(
                    modifier = Modifier
                        .heightIn(max = 380.dp)
                        .padding(top = 8.dp),
                ) {
                    // Package names are used as item keys, so they must be unique within apps.
                    items(candidates, key = { it.packageName }) { app ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                app.name,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Each toggle calls onExemptApp at once and the switch reads policy,
                            // so the Confirm button only closes the dialog; every change has
                            // already been sent.
                            Switch(
                                checked = app.packageName in policy.filterExemptApps,
                                onCheckedChange = { on -> onExemptApp(app.packageName, on) },
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * The preview uses a Policy built only from a contentFilters set, no-op callbacks and no installed
 * apps, so the exempt list and picker are empty.
 */
@Preview
@Composable
private fun ContentBlockerPreview() {
    SangTheme {
        ContentBlockScreen(
            policy = Policy(
                contentFilters = setOf(ContentFilter.ADULT, ContentFilter.TRACKERS),
            ),
            onEnabled = { _, _ -> },
            onBlock = {}, onRemoveBlock = {}, onAllow = {}, onRemoveAllow = {},
            apps = emptyList(), onExemptApp = { _, _ -> },
        )
    }
}

/**
 * Maps each filter to its title string resource. Because the when is an exhaustive expression over
 * the enum, a new ContentFilter entry without a branch here fails to compile.
 */
private fun filterLabel(filter: ContentFilter): Int = when (filter) {
    ContentFilter.ADS -> R.string.filter_ads
    ContentFilter.TRACKERS -> R.string.filter_trackers
    ContentFilter.ADULT -> R.string.filter_adult
    ContentFilter.MALWARE -> R.string.filter_malware
    ContentFilter.PHISHING -> R.string.filter_phishing
    ContentFilter.SOCIAL -> R.string.filter_social
    ContentFilter.GAMBLING -> R.string.filter_gambling
    ContentFilter.SAFE_SEARCH -> R.string.filter_safe_search
}
