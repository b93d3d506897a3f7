/*
 * Provides the delete button of the category delete dialog, which removes the category and then
 * closes the dialog.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.viewmodel.CategoryViewModel

internal class DeleteCategoryConfirmButton(
    private val viewModel: CategoryViewModel,
    private val category: Category,
    private val showDeleteDialog: MutableState<Category?>
) {
    @Composable
    operator fun invoke() {
        // Setting showDeleteDialog to null closes the dialog, because that state holds the
        // category waiting for deletion.
        TextButton(onClick = {
            viewModel.deleteCategory(category)
            showDeleteDialog.value = null
        }) {
            Text("删除")
        }
    }
}
