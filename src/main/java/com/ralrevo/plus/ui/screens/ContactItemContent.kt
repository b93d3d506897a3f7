package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ralrevo.plus.data.model.Contact

/**
 * Item content produced by inlining `LazyListScope.items`, called once per
 * visible item — looks up the item by [index] from [items] and builds the
 * `ContactItem` row with its remembered click/long-press callbacks.
 */
class ContactItemContent(
    private val items: List<Contact>,
    private val onContactClick: (Int) -> Unit,
    private val showLatestFollowUp: Boolean,
    private val selectedContactForMenu: MutableState<Contact?>,
    private val showLongPressMenu: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index is a position in items. An index outside items throws.
        val contact = items[index]
        // Keyed on both the handler and the contact, so a new handler or contact builds a new
        // action. Otherwise the same instance is kept across recompositions.
        val onClick = remember(onContactClick, contact) { ContactClickAction(onContactClick, contact.id) }
        // Keyed on the contact only. The state holders captured when it was first built are kept
        // for that contact.
        val onLongClick = remember(contact) {
            ContactLongPressAction(contact, selectedContactForMenu, showLongPressMenu)
        }
        ContactItem(contact = contact, onClick = onClick, onLongClick = onLongClick, note = if (showLatestFollowUp) contact.latestFollowUp else null, timestamp = if (showLatestFollowUp) contact.latestFollowUpDate else null)
    }
}
