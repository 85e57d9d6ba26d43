package net.veldevel.android

import androidx.compose.material3.SheetState

internal suspend fun hideEditSheet(sheet: SheetState) {
    // Suspends until the sheet has finished hiding.
    sheet.hide()
}
