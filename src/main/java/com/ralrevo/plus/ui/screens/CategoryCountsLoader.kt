/*
 * Fills three Compose states with contact counts taken from the category view model: per-category
 * counts, the total and the uncategorized count.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.CategoryViewModel
import kotlinx.coroutines.CoroutineScope

internal class CategoryCountsLoader(
    private val viewModel: CategoryViewModel,
    private val categoryCounts: MutableState<Map<Int, Int>>,
    private val totalCount: MutableState<Int>,
    private val ungroupedCount: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The three view-model calls run one after another, and each state is written as soon as
        // its own call returns.
        val countsList = viewModel.getCategoryContactCounts()
        // For example, entries with ids 1 and 2 and counts 3 and 5 become {1=3, 2=5}, and a
        // repeated id keeps its last count.
        categoryCounts.value = countsList.associate { it.id to it.count }
        totalCount.value = viewModel.getTotalContactCount()
        ungroupedCount.value = viewModel.getUncategorizedContactCount()
    }
}
