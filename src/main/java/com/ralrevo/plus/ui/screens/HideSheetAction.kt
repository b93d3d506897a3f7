/*
 * Hides the given sheet, suspending until the hide animation completes.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.SheetState

private class HideSheetAction(
    private val sheetState: SheetState
) {
    suspend fun run() {
        sheetState.hide()
    }
}
