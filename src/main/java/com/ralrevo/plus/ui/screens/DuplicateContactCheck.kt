package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.utils.BusinessCardRecognizer
import com.ralrevo.plus.viewmodel.ContactViewModel

// 按识别出的电话号码查重：有重复则弹出提示，否则填充表单
internal suspend fun duplicateContactCheck(
    viewModel: ContactViewModel,
    recognizedInfo: MutableState<BusinessCardRecognizer.RecognizedContactInfo?>,
    duplicateContact: MutableState<Contact?>,
    showDuplicateDialog: MutableState<Boolean>,
    phones: SnapshotStateList<String>,
    phoneLabels: SnapshotStateList<String>,
    name: MutableState<String>,
    company: MutableState<String>,
    position: MutableState<String>,
    email: MutableState<String>,
    address: MutableState<String>,
    remark: MutableState<String>,
    showRecognitionResult: MutableState<Boolean>,
) {
    // Throws if recognizedInfo.value is null. Blank phones are skipped, and lookup stops at the
    // first phone that matches a contact, so later phones are never queried.
    val existingContact = recognizedInfo.value!!.phones.filter { it.isNotBlank() }
        .firstNotNullOfOrNull { phone ->
            viewModel.findContactByPhone(phone)
        }

    // On a match only the dialog state is set; the form fields stay untouched.
    if (existingContact != null) {
        duplicateContact.value = existingContact
        showDuplicateDialog.value = true
    } else {
        fillRecognizedInfo(
            name = name,
            company = company,
            position = position,
            email = email,
            address = address,
            remark = remark,
            recognizedInfo = recognizedInfo,
            phones = phones,
            phoneLabels = phoneLabels,
            showRecognitionResult = showRecognitionResult
        )
    }
}
