/*
 * Builds the app-list screen. It filters installed apps by a search query and a persisted "system
 * apps too" switch, and renders them in a lazy list. The list sits below a default-route card, a
 * search field and two filter chips. Rule and default-route changes are not applied here; they are
 * passed up through onRule and onDefault. AppIcon loads each app's icon off the main thread and
 * shows a letter badge until the icon arrives.
 */
package net.veldevel.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.veldevel.policy.AppRule
import net.veldevel.policy.Route

@Composable
fun AppsScreen(state: AppState, onRule: (String, Route, Boolean) -> Unit, onDefault: (Route) -> Unit) {
    // rememberSaveable keeps the typed query across configuration changes such as rotation.
    val query = rememberSaveable { mutableStateOf("") }
    val context = androidx.compose.ui.platform.LocalContext.current
    // Remembered so the preferences lookup runs once while this screen stays in composition.
    val prefs = androidx.compose.runtime.remember {
        context.getSharedPreferences("apps_view", android.content.Context.MODE_PRIVATE)
    }
    // Whether system apps are listed too; persisted across launches.
    val all = androidx.compose.runtime.remember { mutableStateOf(prefs.getBoolean("all", false)) }
    // Recomputed on every recomposition. System apps drop out unless all is set. The query then
    // keeps apps whose name or package contains it, ignoring case, so "maps" keeps an app named
    // "Google Maps".
    val apps = state.installed
        .filter { all.value || !it.system }
        .filter { it.name.contains(query.value, true) || it.packageName.contains(query.value, true) }

    LazyColumn(Modifier.fillMaxSize(),contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { AppsHeader() }
        item {
            Card {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.default_route), style = MaterialTheme.typography.titleSmall)
                    RoutePicker(state.effectivePolicy.defaultRoute, onDefault)
                }
            }
        }
        item {
            OutlinedTextField(query.value, onValueChange = { query.value = it }, leadingIcon = { Icon(Icons.Default.Search, null) },
                label = { Text(stringResource(R.string.search)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each chip sets the in-memory flag first and then writes the preference with
                // apply(), which saves asynchronously without blocking the UI.
                FilterChip(!all.value, { all.value = false; prefs.edit().putBoolean("all", false).apply() }, label = { Text(stringResource(R.string.apps_installed)) })
                FilterChip(all.value, { all.value = true; prefs.edit().putBoolean("all", true).apply() }, label = { Text(stringResource(R.string.all)) })
            }
        }
        item { AppsListHeader() }
        // The loading placeholder takes precedence, so the empty message only appears once loading
        // is done.
        if (state.loading) item { AppsLoading() }
        else if (apps.isEmpty()) item { AppsEmpty() }
        // Keying by packageName keeps each row's identity stable as the filters change, so package
        // names must be unique within the list.
        items(apps, key = { it.packageName }) { app ->
            AppsItem(app, state, onRule)
        }
    }
}

/** One app's card: its rule, or the default route when it has none. */
@Composable
internal fun AppsItem(app: InstalledApp, state: AppState, onRule: (String, Route, Boolean) -> Unit) {
    // Apps without an explicit rule fall back to the policy's default route; an org policy, when
    // present, is the one shown, as the tunnel enforces it. Read once: each read parses the org policy.
    val policy = state.effectivePolicy
    val rule = policy.apps.firstOrNull { it.packageName == app.packageName }
        ?: AppRule(packageName = app.packageName, route = policy.defaultRoute)
    Card(shape = RoundedCornerShape(20.dp)) {
        AppRuleCardContent(rule, onRule, app)
    }
}

/**
 * Icon, name and package of the app, then its route and sensitive flag. Each change passes the
 * whole rule to onRule, keeping the part that did not change.
 */
@Composable
internal fun AppRuleCardContent(rule: AppRule, onRule: (String, Route, Boolean) -> Unit, app: InstalledApp) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(app)
            Column(Modifier.weight(1f)) {
                Text(app.name, style = MaterialTheme.typography.titleSmall)
                LtrText(app.packageName, Muted)
            }
        }
        RoutePicker(rule.route, RouteRuleCallback(onRule, app, rule))
        SensitiveSwitch(rule.sensitive, SensitiveRuleCallback(onRule, app, rule))
    }
}

@Composable
fun AppIcon(app: InstalledApp) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The load restarts whenever packageName changes. loadIcon runs on the IO dispatcher, and the
    // value stays null until it returns.
    val icon = androidx.compose.runtime.produceState<androidx.compose.ui.graphics.ImageBitmap?>(initialValue = null, app.packageName) {
        value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { loadIcon(context, app) }
    }.value
    // Until an icon is available, a tinted circle shows the first character of the app name.
    if (icon != null) androidx.compose.foundation.Image(icon, null, Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)))
    else Box(
        Modifier.size(40.dp).background(blue.copy(alpha = 0.10f), androidx.compose.foundation.shape.CircleShape),
        contentAlignment = Alignment.Center,
    ) { Text(app.name.take(1), color = blue, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
}

/**
 * Renders only the theme with empty content.
 */
@Preview(showBackground = true)
@Composable
private fun AppsPreview() = SangTheme {}
