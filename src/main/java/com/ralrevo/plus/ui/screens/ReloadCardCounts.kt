/*
 * Fetches the per-category, total and uncategorized contact counts from the view model in turn,
 * writing each into its state so every count display refreshes.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.CategoryViewModel

// One-pass reload for all card counts
internal suspend fun reloadCardCounts(
    viewModel: CategoryViewModel,
    categoryCounts: MutableState<Map<Int, Int>>,
    totalCount: MutableState<Int>,
    ungroupedCount: MutableState<Int>
) {
    val fetchedCounts = viewModel.getCategoryContactCounts()
    // The map is keyed by category id; if an id repeats, its last count wins.
    categoryCounts.value = fetchedCounts.associate { it.id to it.count }
    totalCount.value = viewModel.getTotalContactCount()
    ungroupedCount.value = viewModel.getUncategorizedContactCount()
}
