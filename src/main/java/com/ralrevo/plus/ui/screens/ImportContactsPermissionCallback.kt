/*
 * Handles the result of a contacts-permission request; the class adapts importPermissionResult to
 * a (Boolean) -> Unit callback. On denial it only writes errorMessage. On grant it loads the IDs
 * already imported, reads every contact from ContactImporter's flow, and imports those whose
 * systemContactId is not among those IDs.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.ContactViewModel
import com.ralrevo.plus.utils.ContactImporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch

internal class ImportContactsPermissionCallback(
    private val scope: CoroutineScope,
    private val contactViewModel: ContactViewModel,
    private val context: Context,
    private val isImporting: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        importPermissionResult(
            scope, contactViewModel, context, isImporting, errorMessage, granted
        )
    }
}

/** 读取通讯录权限的结果：授予后导入全部尚未导入的系统联系人，拒绝时写入错误信息 */
internal fun importPermissionResult(
    scope: CoroutineScope,
    contactViewModel: ContactViewModel,
    context: Context,
    isImporting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    granted: Boolean
) {
    if (!granted) {
        errorMessage.value = "需要读取通讯录权限才能导入联系人"
        return
    }
    isImporting.value = true
    scope.launch {
        try {
            // Converted to a Set so each contact's membership test in the filter below is a
            // lookup.
            val importedIds = contactViewModel.getImportedSystemContactIds().toSet()
            // toList suspends until the flow completes, so nothing is imported until every contact
            // has been read.
            val contacts = ContactImporter.importAllContactsFlow(context).toList()
            // Unlike the click path, no success dialog is opened here; only failures are reported.
            contactViewModel.importSelectedContacts(contacts.filter { it.systemContactId !in importedIds }, null)
        } catch (e: Exception) {
            errorMessage.value = "导入失败：${e.message}"
        } finally {
            // Cleared on both success and failure so the importing state does not stay on.
            isImporting.value = false
        }
    }
}
