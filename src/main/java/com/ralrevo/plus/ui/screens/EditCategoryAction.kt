/*
 * Records the given category as the one being edited, copies its name and color into the shared
 * form state, and opens the add dialog with that prefilled form.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Category

/**
 * Edit category action component.
 */
internal class EditCategoryAction(
    private val editingCategory: MutableState<Category?>,
    private val categoryName: MutableState<String>,
    private val categoryColor: MutableState<String>,
    private val showAddDialog: MutableState<Boolean>
) {
    operator fun invoke(category: Category) {
        editingCategory.value = category
        categoryName.value = category.name
        // A category without a color falls back to this fixed hex color.
        categoryColor.value = category.color ?: "#FF6B6B"
        showAddDialog.value = true
    }
}
