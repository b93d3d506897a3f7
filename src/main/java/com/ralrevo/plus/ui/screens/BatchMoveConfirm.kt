/*
 * Applies a confirmed batch move by sending the selected contact ids and the chosen category to
 * the view model, then closes the confirm dialog and dismisses.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.viewmodel.ContactViewModel

internal suspend fun batchMoveContactsDialogAction(
    contactViewModel: ContactViewModel,
    onDismiss: () -> Unit,
    selectedTargetCategory: MutableState<Int>,
    selectedContactIds: MutableState<Set<Int>>,
    showConfirmDialog: MutableState<Boolean>
) {
    // -1 stands for "no category"
    val newCategoryId = if (selectedTargetCategory.value == -1)
        null else selectedTargetCategory.value
    contactViewModel.updateContactsByIds(selectedContactIds.value.toList(), newCategoryId)
    // This runs only after the suspend update returns, so if that update throws, the dialog stays
    // open.
    showConfirmDialog.value = false
    onDismiss()
}
