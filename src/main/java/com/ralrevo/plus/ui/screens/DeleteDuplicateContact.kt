/*
 * Deletes a duplicate through the view model, removes it from the shown list, then shows a toast.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.viewmodel.ContactViewModel

/** 删除重复联系人：删除并更新列表 */
internal fun deleteDuplicateContact(
    viewModel: ContactViewModel,
    dup: Contact,
    context: Context,
    duplicateContacts: MutableState<List<Contact>>
) {
    viewModel.deleteContact(dup)
    // Filtering by id removes every entry with that id; an empty result hides the page's duplicate
    // section.
    duplicateContacts.value = duplicateContacts.value.filter { it.id != dup.id }
    Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
}
