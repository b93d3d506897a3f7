/*
 * Renders the confirm button of the batch-move contacts dialog as a callable object, and a click
 * hands the dialog's shared state to batchMoveContactsDialogAction inside a coroutine.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The view model, dismiss callback and the three states are held only so they can be forwarded
 * unchanged on each click.
 */
internal class BatchMoveContactsDialogButton(
    private val scope: CoroutineScope,
    private val contactViewModel: ContactViewModel,
    private val onDismiss: () -> Unit,
    private val selectedTargetCategory: MutableState<Int>,
    private val selectedContactIds: MutableState<Set<Int>>,
    private val showConfirmDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Each click launches its own coroutine in the given scope, so repeated clicks can start
        // overlapping runs of the action.
        TextButton(onClick = {
            scope.launch {
                batchMoveContactsDialogAction(
                    contactViewModel, onDismiss, selectedTargetCategory,
                    selectedContactIds, showConfirmDialog
                )
            }
        }) {
            Text("确定")
        }
    }
}
