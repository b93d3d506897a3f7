package com.ralrevo.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.utils.BusinessCardRecognizer
import com.ralrevo.plus.viewmodel.ContactViewModel
import java.time.LocalDateTime

/**
 * 更新重复的联系人
 */
internal suspend fun updateDuplicateContact(
    viewModel: ContactViewModel,
    context: Context,
    duplicateContact: MutableState<Contact?>,
    recognizedInfo: MutableState<BusinessCardRecognizer.RecognizedContactInfo?>,
    showDuplicateDialog: MutableState<Boolean>,
    showRecognitionResult: MutableState<Boolean>
) {
    val currentDuplicate = duplicateContact.value!!
    // Both states must be non-null here, because !! throws otherwise.
    val currentInfo = recognizedInfo.value!!
    
    // 合并电话号码，避免重复，并同步合并标签
    val cleanedContactPhones = currentDuplicate.phone?.split("; ")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
    val cleanedRecognizedPhones = currentInfo.phones.filter { it.isNotBlank() }
    val newPhonesList = (cleanedContactPhones + cleanedRecognizedPhones).distinct()
    val combinedPhone = newPhonesList.joinToString("; ")

    // 同步处理标签
    val existingPhoneLabelsList = cleanedContactPhones.indices.map { currentDuplicate.phoneLabels?.split("; ")?.getOrNull(it)?.trim() ?: "" }
    // Stored phone i keeps stored label i ("" if none); only numbers that distinct adds get a new one.
    val newPhoneLabelsList = cleanedRecognizedPhones.filter { it !in cleanedContactPhones }.distinct()
        .map { currentInfo.phoneLabels[it] ?: "" }
    val combinedLabels = (existingPhoneLabelsList + newPhoneLabelsList).take(newPhonesList.size).joinToString("; ")

    val updatedContact = currentDuplicate.copy(
        name = currentInfo.name.takeIf { it.isNotEmpty() } ?: currentDuplicate.name,
        phone = combinedPhone.takeIf { it.isNotEmpty() },
        phoneLabels = combinedLabels.takeIf { it.isNotEmpty() },
        email = currentInfo.email.takeIf { it.isNotEmpty() } ?: currentDuplicate.email,
        company = currentInfo.company.takeIf { it.isNotEmpty() } ?: currentDuplicate.company,
        position = currentInfo.position.takeIf { it.isNotEmpty() } ?: currentDuplicate.position,
        address = currentInfo.address.takeIf { it.isNotEmpty() } ?: currentDuplicate.address,
        updatedAt = LocalDateTime.now()
    )
    
    viewModel.updateContact(updatedContact)
    
    Toast.makeText(context, "已更新联系人", Toast.LENGTH_SHORT).show()
    showDuplicateDialog.value = false
    showRecognitionResult.value = false
    // After this is cleared, a second call would throw at the !! above until new data is
    // recognized.
    recognizedInfo.value = null
}
