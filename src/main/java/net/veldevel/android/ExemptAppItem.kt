/*
 * Adds one lazy-list item per InstalledApp, each a row showing the app's icon, its name and a
 * checkbox marked when its package name is in the policy's filterExemptApps. The row keeps no
 * state of its own, and both tap paths only report the wanted value through onExemptApp, so the
 * checkbox changes only after the caller updates the policy.
 */
package net.veldevel.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.veldevel.policy.Policy

// One row per installed app; tapping the row or its checkbox toggles the filter exemption.
internal fun LazyListScope.exemptAppItems(
    items: List<InstalledApp>,
    policy: Policy,
    onExemptApp: (InstalledApp, Boolean) -> Unit,
) {
    items(items) { app ->
        val checked = policy.filterExemptApps.contains(app.packageName)
        // The row's click sends !checked, which is the same value the checkbox reports, so both
        // tap paths agree.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onExemptApp(app, !checked) }
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppIcon(app)

            // weight(1f) gives the name all leftover width, which keeps the checkbox at the row's
            // end.
            Text(
                text = app.name,
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                style = MaterialTheme.typography.bodyLarge
            )
            Checkbox(
                checked = checked,
                onCheckedChange = { onExemptApp(app, it) }
            )
        }
    }
}
