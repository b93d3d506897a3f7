/*
 * Renders the uncategorized list item with the current total contact count and a delete callback.
 * After contacts are deleted, the callback launches reloadCardCounts in the given scope. It works
 * like UncategorizedCardContent, but it shows the total instead of the ungrouped count.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.CategoryViewModel
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.launch

/**
 * uncategorized item content component.
 */
internal class UncategorizedItemContent(
    private val contactViewModel: ContactViewModel,
    private val viewModel: CategoryViewModel,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val totalCount: MutableState<Int>,
    private val categoryCounts: MutableState<Map<Int, Int>>,
    private val ungroupedCount: MutableState<Int>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading the total during composition means this item recomposes when the reload assigns
        // a new value.
        val currentTotalCount = totalCount.value
        UncategorizedItem(
            totalContactCount = currentTotalCount,
            contactViewModel = contactViewModel,
            viewModel = viewModel,
            onContactsDeleted = {
                scope.launch {
                    // Reload category, total and ungrouped counts
                    reloadCardCounts(viewModel, categoryCounts, totalCount, ungroupedCount)
                }
            }
        )
    }
}
