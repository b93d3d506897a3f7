package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.Contact

/**
 * Click handler for a contact row: passes [contact]'s id to
 * [onContactClick].
 */
internal class ContactClickAction(
    private val onContactClick: (Int) -> Unit,
    private val contact: Contact
) : () -> Unit {
    /**
     * Only the id is passed, so the handler looks the contact up itself.
     */
    override fun invoke() {
        onContactClick(contact.id)
    }
}
