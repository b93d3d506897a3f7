package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.FollowUp

// Small state accessors used by the follow-up screen: each one reads or writes a single
// Compose state holder.

//region Local
private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * A write here notifies every scope that read this state, so those readers recompose; writes from
 * any setter below behave the same way.
 */
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun searchQuery(state: MutableState<String>): String = state.value

private fun noteText(state: MutableState<String>): String = state.value

/**
 * The inferred return type is FollowUp?, so callers must handle null.
 */
private fun selectedFollowUp(state: MutableState<FollowUp?>) = state.value

private fun editingFollowUp(state: MutableState<FollowUp?>) = state.value

private fun selectedTab(state: MutableState<Int>): Int = state.value

private fun setSelectedTab(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun titleInput(state: MutableState<String>): String = state.value

private fun descriptionInput(state: MutableState<String>): String = state.value

private fun pageIndex(state: MutableState<Int>): Int = state.value

private fun setPageIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Readers are notified only when a new set is assigned to value, because the Set type offers no
 * in-place mutation.
 */
private fun selectedIds(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun dayOffset(state: MutableState<Int>): Int = state.value

private fun setDayOffset(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun expandedIds(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun filterText(state: MutableState<String>): String = state.value

private fun sortOrder(state: MutableState<Int>): Int = state.value

private fun setSortOrder(state: MutableState<Int>, value: Int) {
    state.value = value
}
//endregion
