/*
 * Shared Compose pieces that screens combine into their layouts: a heading with optional body
 * text, route-selection chips, forced left-to-right text, pull-to-refresh and refresh controls,
 * and empty and loading states. RoutePicker gets each chip's text from routeLabel, so a new Route
 * value needs a label there before the picker shows it. RefreshBox keeps no refreshing state of
 * its own, so each screen shows loading with ScreenLoader or LoadingPlaceholderCard while a
 * refresh runs. None of these composables hold state; selection and callbacks come from the
 * caller.
 */
package net.veldevel.android

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import net.veldevel.policy.Route

@Composable
internal fun NavigationChevron() {
	// The chevron is decorative, so a null content description keeps screen readers from
	// announcing it.
	Icon(
		painter = painterResource(R.drawable.ic_row_chevron),
		contentDescription = null,
		modifier = Modifier.size(24.dp),
		tint = MaterialTheme.colorScheme.onSurfaceVariant,
	)
}

@Composable
internal fun Heading(title: Int, body: Int? = null) {
	Column(
		verticalArrangement = Arrangement.spacedBy(8.dp),
		horizontalAlignment = Alignment.Start,
	) {
		Text(
			stringResource(title),
			style = MaterialTheme.typography.headlineMedium,
			fontWeight = FontWeight.Bold,
		)
		// With a null body only the title is drawn, and spacedBy adds no gap after a single child.
		if (body != null) Text(stringResource(body), color = muted, style = MaterialTheme.typography.bodyMedium)
	}
}

@Composable
internal fun routeLabel(route: Route): String = when (route) {
	Route.PROXY -> stringResource(R.string.route_proxy)
	Route.DIRECT -> stringResource(R.string.route_direct)
	Route.BLOCK -> stringResource(R.string.route_block)
}

@Composable
internal fun RoutePicker(selected: Route, onSelect: (Route) -> Unit) {
	Row(
		Modifier.fillMaxWidth(),
		horizontalArrangement = Arrangement.spacedBy(6.dp),
		verticalAlignment = Alignment.Top,
	) {
		// Chips appear in enum declaration order, and weight(1f) gives each an equal share of the
		// row. The picker keeps no selection of its own, so the highlighted chip changes only when
		// the caller passes a new selected value after onSelect.
		Route.entries.forEach { route ->
			FilterChip(
				selected = route == selected,
				onClick = { onSelect(route) },
				label = { Text(routeLabel(route)) },
				modifier = Modifier.weight(1f),
			)
		}
	}
}

@Composable
internal fun LtrText(value: String, color: Color = MaterialTheme.colorScheme.onSurface) {
	// Layout direction is forced to left-to-right for this text only, so the value is not mirrored
	// under a right-to-left locale while the rest of the screen still is.
	CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
		Text(value, color = color, style = MaterialTheme.typography.bodySmall)
	}
}

/** Previews a composable in the dark and the light system theme. */
@Preview(name = "Dark", uiMode = Configuration.UI_MODE_NIGHT_YES)
@Preview(name = "Light", uiMode = Configuration.UI_MODE_NIGHT_NO)
annotation class ThemePreviews

/**
 * Pull-to-refresh around a screen's list. The indicator springs back on release; the screen shows
 * its own loading state while the refresh runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RefreshBox(
	onRefresh: () -> Unit,
	modifier: Modifier = Modifier,
	content: @Composable BoxScope.() -> Unit,
) {
	// isRefreshing is always false, so the pull indicator springs back at once after calling
	// onRefresh instead of spinning until the load finishes.
	PullToRefreshBox(isRefreshing = false, onRefresh = onRefresh, modifier = modifier, content = content)
}

/** The refresh action of a screen header or of a failed load. */
@Composable
internal fun RefreshButton(onClick: () -> Unit, enabled: Boolean = true) {
	IconButton(onClick = onClick, enabled = enabled) {
		// The retry string gives screen readers a label for the icon-only button.
		Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.retry))
	}
}

/** A list's text when it has no entries. */
@Composable
internal fun EmptyState(text: Int) {
	// The message is centred horizontally, with 24dp of space above and below it.
	Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
		Text(
			stringResource(text),
			color = muted,
			style = MaterialTheme.typography.bodyMedium,
			textAlign = TextAlign.Center,
		)
	}
}

/** Shown as a list item while a screen's data loads. */
@Composable
internal fun ScreenLoader() {
	// No progress value is passed, so the bar is indeterminate.
	LinearProgressIndicator(Modifier.fillMaxWidth())
}

/** A blank card standing in for rows that are still loading. */
@Composable
internal fun LoadingPlaceholderCard() {
	// The fixed 72dp height reserves about one row's space, and the 24dp padding insets the bar
	// inside the card.
	Card(Modifier.fillMaxWidth().height(72.dp)) {
		LinearProgressIndicator(Modifier.fillMaxWidth().padding(24.dp))
	}
}
