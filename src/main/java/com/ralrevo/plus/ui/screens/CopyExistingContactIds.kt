/*
 * Writes a fresh copy of the given ids into Compose state, so observers recompose with it.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState

internal class CopyExistingContactIds(
    private val existingIds: Set<Int>,
    private val existingContactIds: MutableState<Set<Int>>
) {
    fun run() {
        // toSet() builds a new set, so the state does not share the caller's instance.
        existingContactIds.value = existingIds.toSet()
    }
}
