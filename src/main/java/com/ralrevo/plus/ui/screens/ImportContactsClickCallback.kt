/*
 * Turns a click on the import button into a guarded coroutine that passes the selected,
 * not-yet-imported contacts to the view model. The class only forwards its captured states to
 * importContactsAction. The isImporting flag is set before the launch and cleared at the end, and
 * each run ends in either showSuccessDialog or errorMessage.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ImportContactsClickCallback(
    private val scope: CoroutineScope,
    private val isImporting: MutableState<Boolean>,
    private val contactViewModel: ContactViewModel,
    private val errorMessage: MutableState<String?>,
    private val showSuccessDialog: MutableState<Boolean>,
    private val selectedContacts: MutableState<List<SelectableContact>>
) : () -> Unit {
    override fun invoke() {
        importContactsAction(
            scope,
            isImporting,
            contactViewModel,
            errorMessage,
            showSuccessDialog,
            selectedContacts,
        )
    }
}

/** 导入选中且尚未导入的联系人；成功时打开成功对话框，失败时写入错误信息 */
internal fun importContactsAction(
    scope: CoroutineScope,
    isImporting: MutableState<Boolean>,
    contactViewModel: ContactViewModel,
    errorMessage: MutableState<String?>,
    showSuccessDialog: MutableState<Boolean>,
    selectedContacts: MutableState<List<SelectableContact>>
) {
    // Re-entry guard: on a double tap the first call sets the flag, so the second call returns
    // without launching another import.
    if (isImporting.value) return
    isImporting.value = true
    scope.launch {
        try {
            // A contact counts only if it is selected and not already imported, so a selected but
            // already-imported entry is dropped; the list can be empty.
            contactViewModel.importSelectedContacts(
                selectedContacts.value.filter { it.isSelected && !it.isAlreadyImported }.map { it.contact },
                null
            )
            // Reached only when the import call returns without throwing.
            showSuccessDialog.value = true
        } catch (e: Exception) {
            errorMessage.value = "导入失败：${e.message}"
        } finally {
            // Runs on both success and failure, so the guard above never stays set after a run
            // ends.
            isImporting.value = false
        }
    }
}
