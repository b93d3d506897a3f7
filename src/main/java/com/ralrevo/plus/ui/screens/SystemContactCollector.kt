/*
 * Collects a flow of contacts and appends each one to the shared list as it arrives. Each entry
 * starts unselected and is flagged as already imported when its systemContactId is in importedIds.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Contact
import kotlinx.coroutines.flow.FlowCollector

internal class SystemContactCollector(
    private val importedIds: Set<String>,
    private val systemContacts: MutableState<List<SelectableContact>>
) : FlowCollector<Contact> {
    override suspend fun emit(value: Contact) {
        val alreadyImported = value.systemContactId in importedIds
        // Each emit copies the current list plus one entry, so n contacts cause n state writes;
        // duplicate contacts are not filtered.
        setSystemContacts(
            systemContacts,
            getSystemContacts(systemContacts) + SelectableContact(
                contact = value,
                isSelected = false,
                isAlreadyImported = alreadyImported
            ),
        )
    }
}
