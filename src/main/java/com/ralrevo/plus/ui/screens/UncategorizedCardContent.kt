/*
 * Renders the uncategorized card as a lazy list item. It passes the card the current ungrouped
 * count and a callback that launches a full count reload in the given scope after contacts are
 * moved. That reload writes the category, total and ungrouped states together.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.CategoryViewModel
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.launch

/**
 * Content of the `UncategorizedCard` list item.
 */
internal class UncategorizedCardContent(
    private val contactViewModel: ContactViewModel,
    private val viewModel: CategoryViewModel,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val ungroupedCount: MutableState<Int>,
    private val categoryCounts: MutableState<Map<Int, Int>>,
    private val totalCount: MutableState<Int>
) {
    @Composable
    operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) {
        // Reading the state during composition means this item recomposes when the reload writes a
        // new ungrouped count.
        val currentUngrouped = ungroupedCount.value
        UncategorizedCard(
            ungroupedContactCount = currentUngrouped,
            contactViewModel = contactViewModel,
            viewModel = viewModel,
            onContactsMoved = {
                scope.launch { reloadCardCounts(viewModel, categoryCounts, totalCount, ungroupedCount) }
            }
        )
    }
}
