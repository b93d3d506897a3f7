/*
 * Bundles every screen argument into a Compose (Composer, Int) -> Unit function, so
 * contactDetailScreenBody can be invoked with the same captured values plus the composer and int
 * supplied by the caller.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.Composer
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.viewmodel.ContactViewModel

/** Compose Lambda 类 — ContactDetailScreen 状态捕获闭包 */
class ContactDetailScreenLambda33(
    val flags: Int,
    val onBack: () -> Unit,
    val onEditClick: () -> Unit,
    val onContactListClick: () -> Unit,
    val onNotebookClick: () -> Unit,
    val onDeleteClick: () -> Unit,
    val onSaveClick: () -> Unit,
    val onSelectDuplicate: (Contact) -> Unit,
    val onAddClick: () -> Unit,
    val onContactClick: (Contact) -> Unit,
    val contactId: Int,
    val viewModel: ContactViewModel,
    val flags1: Int,
    val flags2: Int,
    val flags3: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Passes the fields in declaration order, then p1 and p2. Any change to the field list or to
     * the body's parameters must be made in both places.
     */
    override fun invoke(p1: Composer, p2: Int) {
        contactDetailScreenBody(flags, onBack, onEditClick, onContactListClick, onNotebookClick, onDeleteClick, onSaveClick, onSelectDuplicate, onAddClick, onContactClick, contactId, viewModel, flags1, flags2, flags3, p1, p2)
    }
}
