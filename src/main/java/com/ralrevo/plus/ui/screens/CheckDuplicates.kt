/*
 * Finds duplicates of the contact held in state and publishes them, raising isCheckingDuplicates
 * for the whole lookup and lowering it in finally whether the call succeeds or throws.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.viewmodel.ContactViewModel

/** 查找当前联系人的重复项，出错时清空结果 */
internal suspend fun checkDuplicates(
    contact: State<Contact?>,
    viewModel: ContactViewModel,
    isCheckingDuplicates: MutableState<Boolean>,
    duplicateContacts: MutableState<List<Contact>>
) {
    // With no contact loaded, it returns before touching either state, so the flag and earlier
    // results stay unchanged.
    val currentContact = contact.value ?: return
    isCheckingDuplicates.value = true
    try {
        val duplicates = viewModel.findDuplicatesForContact(currentContact)
        duplicateContacts.value = duplicates
    } catch (e: Exception) {
        e.printStackTrace()
        duplicateContacts.value = emptyList()
    } finally {
        isCheckingDuplicates.value = false
    }
}
