/*
 * Animates a pager one page forward from its current page.
 */
package net.veldevel.android

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(state: PagerState) = state.animateScrollToPage(state.currentPage + 1)
