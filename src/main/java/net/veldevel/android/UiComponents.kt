package net.veldevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import net.veldevel.policy.Route

@Composable
internal fun NavigationChevron() {
	// A null content description marks the chevron as decorative, so screen readers skip it.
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
		// The body text is left out when no resource id is passed.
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
		// Chips follow the declaration order of Route.entries, and equal weights give each one the
		// same share of the row width. Tapping the already selected chip still calls onSelect.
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
	// Layout direction is forced to left-to-right only inside this block, so the text keeps its
	// left-to-right order even when the surrounding screen runs right-to-left.
	CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
		Text(value, color = color, style = MaterialTheme.typography.bodySmall)
	}
}
