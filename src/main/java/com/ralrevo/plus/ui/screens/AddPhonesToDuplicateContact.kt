/*
 * Merges the numbers typed into a form into an already-stored duplicate contact, whose phones and
 * labels are each one string joined by "; ". It saves the copy through the view model, then closes
 * the dialog and resets the form.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.viewmodel.ContactViewModel
import java.time.LocalDateTime

/**
 * 添加号码到重复的联系人
 */
internal suspend fun addPhonesToDuplicateContact(
    phones: SnapshotStateList<String>,
    viewModel: ContactViewModel,
    context: Context,
    duplicateContact: MutableState<Contact?>,
    showDuplicateDialog: MutableState<Boolean>
) {
    // The caller must set the duplicate before calling, because the !! throws when it is null.
    val currentDuplicate = duplicateContact.value!!
    
    // 合并电话号码，避免重复
    val cleanedContactPhones = currentDuplicate.phone?.split("; ")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
    // Added numbers are trimmed, so distinct treats " 123" and "123" as the same.
    val cleanedAddedPhones = phones.map { it.trim() }.filter { it.isNotEmpty() }
    // For example, stored "111; 222" plus added ["222", " 333"] gives "111; 222; 333".
    val newPhonesList = (cleanedContactPhones + cleanedAddedPhones).distinct()
    val combinedPhone = newPhonesList.joinToString("; ")

    // 同步处理标签
    val existingPhoneLabelsList = currentDuplicate.phoneLabels?.split("; ")?.map { it.trim() } ?: emptyList()
    val newPhoneLabelsList = cleanedAddedPhones.map { "" } // 手动添加的号码使用空标签
    // Each added number gets an empty label, and the list is cut to the phone count. With stored
    // labels "work; home", the result is "work; home; ".
    val combinedLabels = (existingPhoneLabelsList + newPhoneLabelsList).take(newPhonesList.size).joinToString("; ")

    // An empty joined string is stored as null, not as "".
    val updatedContact = currentDuplicate.copy(
        phone = combinedPhone.takeIf { it.isNotEmpty() },
        phoneLabels = combinedLabels.takeIf { it.isNotEmpty() },
        updatedAt = LocalDateTime.now()
    )
    
    viewModel.updateContact(updatedContact)
    
    Toast.makeText(context, "已将号码添加到联系人: ${duplicateContact.value!!.name}", Toast.LENGTH_SHORT).show()
    showDuplicateDialog.value = false
    phones.clear()
    phones.add("") // 表单保留一个空号码行
}
