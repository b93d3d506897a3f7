package com.ralrevo.plus.ui.screens

/**
 * Click handler for a contact row: passes the bound contact id to [onContactClick], so the row's
 * click callback takes no arguments and the handler looks the contact up itself.
 */
internal class ContactClickAction(
    private val onContactClick: (Int) -> Unit,
    private val relatedId: Int
) : () -> Unit {
    override fun invoke() {
        onContactClick(relatedId)
    }
}
