/*
 * Refreshes only the per-category counts with one view-model call, leaving the total and
 * uncategorized counts untouched.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.CategoryViewModel

// Reloads the per-category contact counts
internal suspend fun reloadCategoryCounts(
    viewModel: CategoryViewModel,
    categoryCounts: MutableState<Map<Int, Int>>
) {
    val fetchedCounts = viewModel.getCategoryContactCounts()
    // The whole map is replaced, so ids absent from the fetch lose their old counts.
    categoryCounts.value = fetchedCounts.associate { it.id to it.count }
}
