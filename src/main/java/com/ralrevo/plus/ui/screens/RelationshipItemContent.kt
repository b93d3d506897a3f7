/*
 * Renders one relationship row of a list by index. It casts the item to a Relationship, works out
 * which contact is on the other side, looks that contact up, and passes remembered handlers to
 * RelationshipItem. The edit and delete handlers only write to the shared dialog states given to
 * the constructor.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.Relationship

class RelationshipItemContent(
    private val items: List<Any?>,
    private val contactId: Int,
    private val contactsMap: Map<Int, Contact>,
    private val onContactClick: (Int) -> Unit,
    private val showEditDialog: MutableState<Relationship?>,
    private val showDeleteDialog: MutableState<Relationship?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a Relationship.
        val relationship = items[index] as Relationship
        // The contact on the other side of the relationship
        val relatedContactId = if (relationship.contactId1 == contactId) relationship.contactId2 else relationship.contactId1
        // Null when the related id has no entry in the map.
        val otherContact = contactsMap[relatedContactId]
        val onEdit = remember { ShowEditDialogAction(showEditDialog) }
        // Keyed on the relationship and the target id so handlers are rebuilt when the row's data
        // changes, and reused otherwise.
        val onDelete = remember(relationship) { ShowDeleteDialogAction(relationship, showDeleteDialog) }
        val onContact = remember(onContactClick, relatedContactId) { ContactClickAction(onContactClick, relatedContactId) }

        RelationshipItem(
            relationship = relationship,
            otherContact = otherContact,
            onEdit = onEdit,
            onDelete = onDelete,
            onContactClick = onContact
        )
    }
}
