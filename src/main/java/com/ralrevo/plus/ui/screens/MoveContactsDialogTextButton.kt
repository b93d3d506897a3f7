/*
 * Renders the confirm button of a dialog that moves contacts from one category to a selected
 * target category. On click, it launches a coroutine in the given scope that calls the view model
 * update, then hides the confirmation dialog and calls the dismiss callback.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MoveContactsDialogTextButton(
    scope: CoroutineScope,
    model: ContactViewModel,
    category: Category,
    onDismiss: () -> Unit,
    selectedTargetCategory: MutableState<Int?>,
    showConfirmDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            scope.launch {
                // The target is read when the coroutine runs, not when the button is composed, so
                // the latest selection is used.
                model.updateContactsCategory(category.id, selectedTargetCategory.value)
                showConfirmDialog.value = false
                onDismiss()
            }
        }
    ) {
        Text("确定")
    }
}
