/*
 * Hides the sheet, suspending until done; the experimental-API opt-in stays confined here.
 */
package net.veldevel.android

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun hideEditSheet(sheet: SheetState) {
    sheet.hide()
}
