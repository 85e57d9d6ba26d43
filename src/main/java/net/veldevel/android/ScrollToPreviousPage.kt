/*
 * Animates a pager one page back from its current page.
 */
package net.veldevel.android

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(state: PagerState) = state.animateScrollToPage(state.currentPage - 1)
