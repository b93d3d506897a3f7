/*
 * Handles a failed export by closing the exporting dialog, then showing the exception's message in
 * a long toast.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class ExportFailureToast(
    private val context: Context,
    private val e: Exception,
    private val showExportingDialog: MutableState<Boolean>
) {
    fun run() {
        showExportingDialog.value = false
        Toast.makeText(context, "导出失败：${e.message}", Toast.LENGTH_LONG).show()
    }
}
