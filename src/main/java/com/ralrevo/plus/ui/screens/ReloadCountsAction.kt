/*
 * Lets non-suspending UI callbacks refresh the per-category counts: each call launches
 * reloadCategoryCounts in the given scope and returns at once, without waiting for the result.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.CategoryViewModel
import kotlinx.coroutines.launch

/**
 * Reload counts action component.
 */
internal class ReloadCountsAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val viewModel: CategoryViewModel,
    private val categoryCounts: MutableState<Map<Int, Int>>
) {
    operator fun invoke() {
        scope.launch {
            reloadCategoryCounts(viewModel, categoryCounts)
        }
    }
}
