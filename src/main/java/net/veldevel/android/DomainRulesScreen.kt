/*
 * Builds one lazy, scrolling column with a heading, an add form card, a list title and then one
 * card per domain rule. The policy flows in only to draw the list. Each edit leaves through a
 * callback, so a rule card shows a new route or flag only once the caller passes in a changed
 * policy. The add form's three fields live in saveable state and are the only values this screen
 * writes itself. A preview at the end renders the theme in English and Persian.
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.veldevel.policy.DomainRule
import net.veldevel.policy.Policy
import net.veldevel.policy.Route

/**
 * Domain-rule editing: lists the policy's rules sorted by domain and lets
 * the user add a rule (domain + route + sensitivity flag), change the route
 * or sensitivity of an existing rule, or remove it. Every change is
 * forwarded through [onAdd] / [onRemove]; only the add-form input is held
 * locally.
 */
@Composable
fun DomainRulesScreen(
    policy: Policy,
    onAdd: (domain: String, route: Route, sensitive: Boolean) -> Unit,
    onRemove: (DomainRule) -> Unit,
) {
    // rememberSaveable keeps the typed domain across configuration changes such as rotation; it
    // starts empty, which leaves the add button disabled.
    var newDomain by rememberSaveable { mutableStateOf("") }
    // The route is stored as an index into Route.entries, not as a Route. The initial 0 selects
    // the first declared entry.
    var newRouteIndex by rememberSaveable { mutableIntStateOf(0) }
    // The sensitivity flag for a new rule starts off.
    var newSensitive by rememberSaveable { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The heading's title and body share a single lazy item, so they scroll as one unit.
        item {
            Text(
                text = stringResource(R.string.domain_rules_hero_title),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = stringResource(R.string.domain_rules_hero_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // --- Add form ---
        item {
            Card {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // KeyboardType.Uri only asks for a keyboard suited to addresses; it does not
                    // restrict or check what is typed.
                    OutlinedTextField(
                        value = newDomain,
                        onValueChange = { newDomain = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.domain_rules_domain_label)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Uri,
                        ),
                        // "example.com" is written the same in English and
                        // Persian UI; forcing left-to-right keeps it from
                        // reordering inside the Persian text field.
                        textStyle = TextStyle(textDirection = TextDirection.Ltr),
                    )

                    // The index and the route convert both ways because an entry's ordinal is its
                    // position in Route.entries. Picking the third declared route stores 2, and
                    // Route.entries[2] gives that route back.
                    RoutePicker(
                        Route.entries[newRouteIndex],
                        { newRouteIndex = it.ordinal },
                    )

                    SensitiveSwitch(
                        newSensitive,
                        { newSensitive = it },
                    )

                    // Disabled while the field is blank.
                    Button(
                        onClick = {
                            onAdd(newDomain, Route.entries[newRouteIndex], newSensitive)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = newDomain.isNotBlank(),
                    ) { Text(stringResource(R.string.domain_rules_add_action)) }
                }
            }
        }

        // --- Rules list ---
        item {
            Text(
                text = stringResource(R.string.domain_rules_list_title),
                style = MaterialTheme.typography.titleMedium,
            )
        }

        // The list is sorted on every recomposition with the String natural order, which is
        // case-sensitive. For example, "Z.com" sorts before "a.com" because uppercase letters
        // compare lower.
        val sorted = policy.domainRules.sortedBy { it.domain }
        // The domain is the item key, so the lazy list needs each domain to appear in at most one
        // rule. The key also keeps a card's state with its rule when sorting moves it.
        items(sorted, key = { it.domain }) { rule ->
            Card {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Like the input field, the domain is forced left-to-right so it reads the
                        // same inside Persian layouts.
                        Text(
                            text = rule.domain,
                            modifier = Modifier.weight(1f),
                            style = TextStyle(textDirection = TextDirection.Ltr),
                        )
                        // The whole rule object is handed back, not just its domain.
                        IconButton(onClick = { onRemove(rule) }) {
                            Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.domain_rules_remove_value))
                        }
                    }

                    // Changing the route or sensitivity re-adds the rule under the same domain.
                    RoutePicker(
                        rule.route,
                        { onAdd(rule.domain, it, rule.sensitive) },
                    )

                    // A toggle sends the rule's current route with the new flag. Until the policy
                    // updates, the switch still shows rule.sensitive.
                    SensitiveSwitch(
                        rule.sensitive,
                        { onAdd(rule.domain, rule.route, it) },
                    )
                }
            }
        }
    }
}

/**
 * Two preview annotations render the same composable once per locale, so both string sets can be
 * checked.
 */
@Preview(name = "Domain Rules, English", locale = "en", showBackground = true)
@Preview(name = "Domain Rules, Persian", locale = "fa", showBackground = true)
@Composable
private fun DomainRulesPreview() {
    SangTheme {
        Surface(color = MaterialTheme.colorScheme.background) {}
    }
}
