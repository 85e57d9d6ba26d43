/*
 * Builds a screen for IP rules: a form that collects address or CIDR text, a route and a sensitive
 * flag, and below it a list of the policy's current IP rules. The form values live in saveable
 * local state. The screen never changes the policy itself: it hands the entered values to onAdd
 * and a rule to onRemove, and the caller recomposes it with the updated policy. SensitiveSwitch is
 * a stateless labelled toggle that the form uses for the flag.
 */
package net.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import net.veldevel.policy.Cidr
import net.veldevel.policy.IpRule
import net.veldevel.policy.Policy
import net.veldevel.policy.Route

@Composable
fun IpScreen(
    policy: Policy,
    onAdd: (String, Route, Boolean) -> Unit,
    onRemove: (IpRule) -> Unit,
) {
    // onAdd receives this text exactly as typed, with no trimming or parsing here, and the field
    // keeps its contents after an add.
    var text by rememberSaveable { mutableStateOf("") }
    // The route is held as its Int ordinal, which rememberSaveable can store without a custom
    // Saver; 0 selects the first declared Route entry.
    var routeIndex by rememberSaveable { mutableIntStateOf(0) }
    var sensitive by rememberSaveable { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Text(stringResource(R.string.ips_title), style = MaterialTheme.typography.titleLarge)
        }
        item {
            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Addresses are always typed left-to-right, even in RTL locales
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        OutlinedTextField(
                            value = text,
                            onValueChange = { text = it },
                            label = { Text("IP or CIDR") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                        )
                    }
                    // The ordinal is converted both ways, with entries[routeIndex] for display and
                    // it.ordinal on selection, so reordering Route entries changes which route a
                    // restored index points to.
                    RoutePicker(selected = Route.entries[routeIndex]) { routeIndex = it.ordinal }
                    SensitiveSwitch(checked = sensitive, onChange = { sensitive = it })
                    // The button is enabled only when the text has a non-whitespace character, so
                    // it never sends blank input, but malformed addresses still reach onAdd.
                    Button(
                        onClick = { onAdd(text, Route.entries[routeIndex], sensitive) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = text.isNotBlank(),
                    ) {
                        Text(stringResource(R.string.add))
                    }
                }
            }
        }

        // The empty message is a separate item shown only when there are no rules, so the items
        // block below then adds nothing.
        if (policy.ips.isEmpty()) {
            item {
                Text(
                    stringResource(R.string.ips_empty),
                    color = muted,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
            }
        }
        // Rows are keyed by the CIDR string so they keep their identity as rules come and go,
        // which requires every rule's CIDR string to be distinct.
        items(policy.ips, key = { it.cidr.toString() }) { rule ->
            IpRow(rule, onRemove)
        }
    }
}

/** One IP rule: the address or range, its route and sensitive flag, and a remove button. */
@Composable
fun IpRow(rule: IpRule, onRemove: (IpRule) -> Unit) {
    Card {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Addresses read left-to-right in every locale, like the input field.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    Text(rule.cidr.toString(), style = MaterialTheme.typography.titleSmall)
                }
                Text(
                    if (rule.sensitive) "${routeLabel(rule.route)} · ${stringResource(R.string.sensitive)}"
                    else routeLabel(rule.route),
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The whole rule goes to onRemove, so the caller can match it exactly.
            IconButton(onClick = { onRemove(rule) }) {
                Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.remove_rule))
            }
        }
    }
}

/**
 * Sample policy for the preview: one direct range and one sensitive blocked address. It is built
 * on first use, so the screen itself never parses these.
 */
private val sampleIpPolicy by lazy {
    Policy(
        ips = listOf(
            IpRule(Cidr.parse("10.0.0.0/8"), Route.DIRECT),
            IpRule(Cidr.parse("192.0.2.1/32"), Route.BLOCK, sensitive = true),
        ),
    )
}

@Preview(showBackground = true)
@Composable
private fun IpPreview() {
    // The preview renders with sample data and no-op callbacks, so pressing Add or removing a row
    // does nothing.
    SangTheme {
        IpScreen(
            policy = sampleIpPolicy,
            onAdd = { _, _, _ -> },
            onRemove = {},
        )
    }
}

/** A labelled switch that marks an entry as sensitive. */
@Composable
fun SensitiveSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label column all remaining width, pinning the Switch to the end
        // edge.
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.sensitive), style = MaterialTheme.typography.labelLarge)
            Text(
                stringResource(R.string.sensitive_hint),
                style = MaterialTheme.typography.bodySmall,
                color = muted,
            )
        }
        // The switch holds no state of its own; it moves only when the caller writes the value
        // passed to onChange back into checked.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
