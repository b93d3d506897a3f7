/*
 * Refreshes the shared list after an import: every entry is deselected and flagged again by
 * whether its system id is now among the stored imported ids.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.viewmodel.ContactViewModel

/**
 * 标记已导入的联系人
 */
private suspend fun markImportedContacts(
    contactViewModel: ContactViewModel,
    systemContacts: MutableState<List<SelectableContact>>
) {
    val importedIds = contactViewModel.getImportedSystemContactIds().toSet()
    systemContacts.value =
        systemContacts.value.map {
            it.copy(isSelected = false, isAlreadyImported = importedIds.contains(it.contact.systemContactId))
        }
}
