/*
 * After card recognition, looks for an existing contact and either flags it for the duplicate
 * dialog or copies the recognized fields into the form state. Both functions require
 * recognizedInfo to be non-null. fillRecognizedInfo clears it at the end, so it must run once per
 * result and after any other reads.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.utils.BusinessCardRecognizer
import com.ralrevo.plus.viewmodel.ContactViewModel

// 按识别出的电话号码、再按姓名查重：有重复则弹出提示，否则填充表单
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
    // Phones are tried in recognized order, blanks skipped, and the first match wins; if none
    // match, the name is checked with an empty phone.
    val existingContact = recognizedInfo.value!!.phones.filter { it.isNotBlank() }
        .firstNotNullOfOrNull { phone ->
            viewModel.findContactByPhone(phone)
        } ?: viewModel.findDuplicateContact(name = recognizedInfo.value!!.name, phone = "")

    // With a duplicate, the form is left untouched and recognizedInfo kept, so the dialog flow can
    // still fill the form later.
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

// 将识别结果填入表单，随后关闭识别结果对话框
internal fun fillRecognizedInfo(
    name: MutableState<String>,
    company: MutableState<String>,
    position: MutableState<String>,
    email: MutableState<String>,
    address: MutableState<String>,
    remark: MutableState<String>,
    recognizedInfo: MutableState<BusinessCardRecognizer.RecognizedContactInfo?>,
    phones: SnapshotStateList<String>,
    phoneLabels: SnapshotStateList<String>,
    showRecognitionResult: MutableState<Boolean>
) {
    // Empty recognized fields leave the current form values as they are.
    if (recognizedInfo.value!!.name.isNotEmpty()) {
        name.value = recognizedInfo.value!!.name
    }
    // Phones are replaced, not merged; labels are added in step so both lists stay index-aligned,
    // with "" for a phone without a label.
    if (recognizedInfo.value!!.phones.isNotEmpty()) {
        phones.clear()
        phoneLabels.clear()
        recognizedInfo.value!!.phones.forEach { phone ->
            phones.add(phone)
            phoneLabels.add(recognizedInfo.value!!.phoneLabels[phone] ?: "")
        }
    }
    if (recognizedInfo.value!!.company.isNotEmpty()) {
        company.value = recognizedInfo.value!!.company
    }
    if (recognizedInfo.value!!.position.isNotEmpty()) {
        position.value = recognizedInfo.value!!.position
    }
    if (recognizedInfo.value!!.email.isNotEmpty()) {
        email.value = recognizedInfo.value!!.email
    }
    if (recognizedInfo.value!!.address.isNotEmpty()) {
        address.value = recognizedInfo.value!!.address
    }
    // For website "a.com" and remark "old", the remark becomes "网址: a.com\nold"; each fill
    // prepends again.
    if (recognizedInfo.value!!.website.isNotEmpty()) {
        // 网址没有单独字段，写到备注最前面
        remark.value = "网址: " + recognizedInfo.value!!.website +
            (if (remark.value.isNotEmpty()) "\n" + remark.value else "")
    }
    // Closes the result dialog and clears the result; any later read through !! would throw.
    showRecognitionResult.value = false
    recognizedInfo.value = null
}
