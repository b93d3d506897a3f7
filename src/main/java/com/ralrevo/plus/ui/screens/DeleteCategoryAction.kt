package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Category

/**
 * Sets the category to be deleted.
 */
internal class DeleteCategoryAction(
    private val showDeleteDialog: MutableState<Category?>
) {
    /**
     * Shows delete confirmation for the category.
     */
    operator fun invoke(category: Category) {
        // A non-null value both opens the dialog and names the category it targets.
        showDeleteDialog.value = category
    }
}
