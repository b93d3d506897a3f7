/*
 * Assigns the given id set to Compose state as it is, so the state shares the caller's instance.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState

private class ReplaceExistingContactIds(
    private val existingIds: Set<Int>,
    private val existingContactIds: MutableState<Set<Int>>
) {
    fun run() {
        existingContactIds.value = existingIds
    }
}
