package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.data.model.Contact

/**
 * Long-press handler for a contact row — records [contact] as the one the
 * long-press popup menu refers to and shows that menu.
 */
internal class ContactLongPressAction(
    private val contact: Contact,
    private val selectedContactForMenu: MutableState<Contact?>,
    private val showLongPressMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The target contact is set before the menu is shown, so an open menu always has a contact
        // to act on.
        selectedContactForMenu.value = contact
        showLongPressMenu.value = true
    }
}
