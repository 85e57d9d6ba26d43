/*
 * Builds the items of a bottom navigation bar, one for each Tab entry, using state holders that
 * the caller owns and passes down. Each item reads the selected index through
 * selectedTabIndex(...) to decide whether it is highlighted and how large its icon is. A click
 * clears the tab-switching flag and then stores the new index. The settings tab shows a badge
 * while an update offer is pending.
 */
package net.veldevel.android

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

@Composable
private fun RowScope.NavigationBarContent(
    selectedTabIndex: MutableIntState,
    tabSwitching: MutableState<Boolean>,
    pendingUpdateOffer: MutableState<UpdateOffer?>,
) {
    // Items follow the declaration order of Tab.entries, so each item's position is the index
    // written to selectedTabIndex.
    Tab.entries.forEachIndexed { index, tab ->
        val isIndexSelected = selectedTabIndex(selectedTabIndex) == index
        // The click lambda is remembered with index and both state holders as keys, so it is
        // rebuilt only when one of those objects changes.
        val tabClick = remember(index, selectedTabIndex, tabSwitching) {
            { onTabClick(index, tabSwitching, selectedTabIndex) }
        }
        NavigationBarItem(
            selected = isIndexSelected,
            onClick = tabClick,
            label = { TabLabel(tab) },
            icon = {
                TabIconContent(index, selectedTabIndex, tab, pendingUpdateOffer)
            },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = blue,
                selectedIndicatorColor = blue.copy(alpha = 0.16f)
            )
        )
    }
}

private fun onTabClick(index: Int, tabSwitching: MutableState<Boolean>, selectedTabIndex: MutableIntState) {
    // The switching flag is cleared before the index is written, and both writes happen even when
    // the user taps the tab that is already selected.
    setTabSwitching(tabSwitching, false)
    setSelectedTabIndex(selectedTabIndex, index)
}

@Composable
private fun TabIconContent(
    index: Int,
    selectedTabIndex: MutableIntState,
    tab: Tab,
    pendingUpdateOffer: MutableState<UpdateOffer?>,
) {
    // The selected tab's icon springs up slightly larger
    val iconScale = animateFloatAsState(
        targetValue = if (selectedTabIndex(selectedTabIndex) == index) 1.18f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
        label = "tabLift"
    )
    // The badge is drawn at the icon's corner, and the icon content itself stays the same whether
    // or not a badge is shown.
    BadgedBox(
        badge = {
            TabBadge(tab, pendingUpdateOffer)
        }
    ) {
        TabIcon(tab, iconScale)
    }
}

@Composable
private fun BoxScope.TabBadge(tab: Tab, pendingUpdateOffer: MutableState<UpdateOffer?>) {
    // A Badge with no content draws a small dot, and it appears only on SETTINGS while an offer is
    // present.
    if (tab == Tab.SETTINGS && pendingUpdateOffer(pendingUpdateOffer) != null) {
        Badge()
    }
}

@Composable
private fun TabIcon(tab: Tab, iconScale: State<Float>) {
    // The speed test drawable gets no scale modifier, so it never grows when selected.
    if (tab == Tab.SPEED_TEST) {
        Icon(painterResource(R.drawable.ic_speed_test), contentDescription = null)
    } else {
        // The scale is read inside the graphicsLayer block, so each animation frame updates the
        // layer without rebuilding this modifier.
        val tabIconModifier = remember(iconScale) {
            Modifier.graphicsLayer {
                scaleX = tabScale(iconScale)
                scaleY = tabScale(iconScale)
            }
        }
        val tabIconVector = when (tab) {
            Tab.HOME -> Icons.Default.Home
            Tab.ACCOUNT -> Icons.Default.Person
            Tab.SERVERS -> Icons.Default.Place
            Tab.SETTINGS -> Icons.Default.Settings
            // This branch cannot be reached because SPEED_TEST takes the drawable path above, but
            // the when must still cover every entry.
            Tab.SPEED_TEST -> error("speed test uses the gauge drawable")
        }
        Icon(tabIconVector, contentDescription = null, modifier = tabIconModifier)
    }
}

@Composable
private fun TabLabel(tab: Tab) {
    // tab.title is a string resource id, and it is resolved for the current configuration.
    Text(stringResource(tab.title))
}
