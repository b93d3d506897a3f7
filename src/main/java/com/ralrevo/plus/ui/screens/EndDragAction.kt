/*
 * Ends a reorder drag by clearing the shared dragging flag, then asking the view model to save the
 * order of the categories as currently displayed.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.viewmodel.CategoryViewModel

/**
 * Ends drag and persists category order.
 */
internal class EndDragAction(
    private val viewModel: CategoryViewModel,
    private val categories: SnapshotStateList<Category>,
    private val isDragging: MutableState<Boolean>
) {
    operator fun invoke() {
        isDragging.value = false
        // toList passes a plain copy, so later changes to the snapshot list don't alter what is
        // saved.
        viewModel.saveCategoriesOrder(categories.toList())
    }
}
