/*
 * Deletes stored note–contact links whose contact id is absent from the newly selected id set.
 */
package com.ralrevo.plus

import com.ralrevo.plus.data.model.NoteContactObx

import io.objectbox.Box

class MainActivityContactsRemoval(
    private val currentContacts: List<NoteContactObx>,
    private val newContactIds: Set<Int>,
    private val noteContactBox: Box<NoteContactObx>
) {

    fun removeStaleContacts() {
        currentContacts.forEach { contact ->
            if (!newContactIds.contains(contact.contactId.toInt())) {
                // An empty id set deletes every given link.
                noteContactBox.remove(contact)
            }
        }
    }
}
