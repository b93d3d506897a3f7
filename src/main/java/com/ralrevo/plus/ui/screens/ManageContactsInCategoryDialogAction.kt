/*
 * Moves the selected contacts to the chosen target category through the view model, then hides the
 * confirmation dialog and dismisses the caller's dialog.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.ContactViewModel

internal suspend fun manageContactsInCategoryDialogAction(
    model: ContactViewModel,
    onDismiss: () -> Unit,
    selectedContactIds: MutableState<Set<Int>>,
    selectedTargetCategory: MutableState<Int?>,
    showConfirmDialog: MutableState<Boolean>,
) {
    model.updateContactsByIds(
        selectedContactIds.value.toList(),
        selectedTargetCategory.value
    )
    // These steps run only after the update call returns, so both dialogs stay open while it runs.
    showConfirmDialog.value = false
    onDismiss()
}
