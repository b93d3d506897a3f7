package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.viewmodel.ContactViewModel

import kotlinx.coroutines.CoroutineScope

private class BatchMoveConfirm(
    private val contactViewModel: ContactViewModel,
    private val onDismiss: () -> Unit,
    private val selectedTargetCategory: MutableState<Int?>,
    private val selectedContactIds: MutableState<Set<Int>>,
    private val showConfirmDialog: MutableState<Boolean>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // -1 stands for "no category"
        val newCategoryId = if (selectedTargetCategory.value == -1)
            null else selectedTargetCategory.value
        contactViewModel.updateContactsByIds(selectedContactIds.value.toList(), newCategoryId)
        // Runs only after the update returns. If it throws, the dialog stays open and onDismiss is
        // not called.
        showConfirmDialog.value = false
        onDismiss()
    }
}
