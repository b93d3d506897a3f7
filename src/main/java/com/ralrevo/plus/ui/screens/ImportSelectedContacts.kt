/*
 * Imports the ticked contacts under the chosen category and reports the outcome through shared
 * Compose states. Both the success path and the failure path clear isImporting and set the message
 * on the main thread.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.viewmodel.ContactViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 导入已选中的联系人
 */
private suspend fun importSelectedContacts(
    contactViewModel: ContactViewModel,
    systemContacts: MutableState<List<SelectableContact>>,
    selectedCategoryId: MutableState<Int>,
    isImporting: MutableState<Boolean>,
    importResultMessage: MutableState<String>
) {
    try {
        // Three ticked contacts with category 2 yield three copies that carry categoryId 2.
        val selectedContacts = systemContacts.value.filter { it.isSelected }.map { 
            it.contact.copy(categoryId = selectedCategoryId.value) 
        }
        contactViewModel.insertContacts(selectedContacts)

        withContext(Dispatchers.Main) {
            isImporting.value = false
            importResultMessage.value = "成功导入 ${selectedContacts.size} 个联系人"
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            isImporting.value = false
            importResultMessage.value = "导入失败: ${e.message}"
        }
    }
}
