/*
 * Renders the confirm button that moves contacts without a category to the selected target
 * category. Like the per-category button, it updates through the view model before closing either
 * dialog.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MoveUngroupedContactsDialogTextButton(
    scope: CoroutineScope,
    model: ContactViewModel,
    onDismiss: () -> Unit,
    selectedTargetCategory: MutableState<Int?>,
    showConfirmDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            scope.launch {
                // -1 stands for the contacts without a category
                model.updateContactsCategory(-1, selectedTargetCategory.value)
                // This runs inside the coroutine, so the confirmation stays visible until the
                // update call returns.
                showConfirmDialog.value = false
                onDismiss()
            }
        }
    ) {
        Text("确定")
    }
}
