/*
 * Resets export state once an export ends: it hides the exporting dialog and clears the contacts
 * queued for export.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Contact

private class ExportFinishedState(
    private val showExportingDialog: MutableState<Boolean>,
    private val pendingExportContacts: MutableState<List<Contact>?>
) {
    fun run() {
        showExportingDialog.value = false
        pendingExportContacts.value = null
    }
}
