/*
 * Decides how a contact export goes on once the duplicates are known. When duplicates exist, it
 * closes the export progress dialog and hands those contacts to the conflict dialog through shared
 * state. Otherwise it exports the selected contacts on the IO dispatcher straight away. Each path
 * ends with the exporting dialog hidden: directly, through the export callback, or after a
 * failure.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Contact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// ─── 重复导出控制 ───
internal class DuplicateConflictCheck(
    private val duplicates: List<Contact>,
    private val scope: CoroutineScope,
    private val showExportingDialog: MutableState<Boolean>,
    private val conflictContacts: MutableState<List<Contact>>,
    private val showConflictDialog: MutableState<Boolean>,
    private val context: Context,
    private val selected: List<Contact>
) {
    fun execute() {
                        if (duplicates.isNotEmpty()) {
                            showExportingDialog.value = false
                            conflictContacts.value = duplicates
                            showConflictDialog.value = true
                        } else {
                            // The export runs off the main thread, and every UI change from here
                            // is posted back to Dispatchers.Main because the Toast needs the main
                            // thread.
                            scope.launch(Dispatchers.IO) {
                                try {
                                    exportContactsToSystem(
                                        context,
                                        selected,
                                        ConflictMode.OVERWRITE_ALL,
                                        {
                                            scope.launch(Dispatchers.Main) {
                                                showExportingDialog.value = false
                                            }
                                        }
                                    )
                                } catch (e: Exception) {
                                    // On failure the dialog closes and the exception message
                                    // appears in a long toast.
                                    scope.launch(Dispatchers.Main) {
                                        showExportingDialog.value = false
                                        Toast.makeText(context, "导出失败：${e.message}", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        }
    }
}
