/*
 * Streams system contacts into the shared list, flagging those whose system id is already stored,
 * while isLoading stays true.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.utils.ContactImporter
import com.ralrevo.plus.viewmodel.ContactViewModel

/**
 * 加载系统通信录
 */
private suspend fun loadSystemContacts(
    contactViewModel: ContactViewModel,
    context: Context,
    isLoading: MutableState<Boolean>,
    systemContacts: MutableState<List<SelectableContact>>
) {
    isLoading.value = true
    try {
        // The id set is read once, before the flow starts, and a Set gives fast lookups for each
        // contact.
        val importedIds = contactViewModel.getImportedSystemContactIds().toSet()
        // Each emitted contact is added unselected to a new list, and existing entries are kept.
        ContactImporter.importAllContactsFlow(context).collect { contact ->
            systemContacts.value =
                systemContacts.value + SelectableContact(
                    contact = contact,
                    isSelected = false,
                    isAlreadyImported = importedIds.contains(contact.systemContactId)
                )
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        isLoading.value = false
    }
}
