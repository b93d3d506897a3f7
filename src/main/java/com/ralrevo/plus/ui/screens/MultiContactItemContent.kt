/*
 * Renders the selectable contact row at a given index and toggles that contact's id in the shared
 * selection map. Each toggle replaces the whole map, adding or removing the contact's id.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralrevo.plus.data.model.Contact

internal class MultiContactItemContent(
    private val items: List<Contact>,
    private val selectedContacts: MutableState<Map<Int, String?>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val contact = items[index]
        // Selection is decided only by whether the contact's id is present as a key; the mapped
        // value is ignored here.
        val isSelected = selectedContacts.value.containsKey(contact.id)

        ContactItem(
            contact = contact,
            isSelected = isSelected,
            isAlreadyImported = false,
            onToggle = {
                val current = selectedContacts.value
                selectedContacts.value = if (current.containsKey(contact.id)) {
                    current - contact.id
                } else {
                    // A newly selected id maps to null. Assigning a fresh map to the state, rather
                    // than changing the old one, is what makes readers of selectedContacts see the
                    // change.
                    current + (contact.id to null)
                }
            }
        )
    }
}
