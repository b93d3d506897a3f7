package com.ralrevo.plus.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Contact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private class ExportToCsvRunner(
    private val context: Context,
    private val uri: Uri,
    private val pendingExportContacts: MutableState<List<Contact>?>,
    private val showExportingDialog: MutableState<Boolean>
) {
    // The exporting state is reset on the main thread whether the export succeeds or fails.
    suspend fun run() {
        try {
            // The non-null assertion throws if nothing is pending, and check throws if the file
            // could not be written; both are caught below.
            check(exportContactsToCsv(context, uri, pendingExportContacts.value!!)) { "导出失败" }
            withContext(Dispatchers.Main) {
                showExportingDialog.value = false
                pendingExportContacts.value = null
            }
        } catch (throwable: Throwable) {
            withContext(NonCancellable + Dispatchers.Main) {
                showExportingDialog.value = false
                pendingExportContacts.value = null
            }
            // Rethrown after the state reset so callers still see the failure, cancellation
            // included.
            throw throwable
        }
    }
}
