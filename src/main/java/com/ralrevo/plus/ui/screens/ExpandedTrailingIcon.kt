/*
 * Draws the standard dropdown arrow from the shared expanded state, so the arrow flips whenever
 * the menu opens or closes.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ExpandedTrailingIcon(
    expanded: MutableState<Boolean>,
) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
}
