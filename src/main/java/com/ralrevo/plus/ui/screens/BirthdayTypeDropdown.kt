/*
 * Hosts the calendar-type dropdown: it owns the open or closed flag and passes that flag, the
 * current choice and the change callback to the box content.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LunarSection(isLunar: Boolean, onIsLunarChange: (Boolean) -> Unit) {
    // remember keeps the flag across recompositions; it starts closed.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { newExpanded -> expanded.value = newExpanded }
    ) {
        ExposedDropdownMenuBoxContent(isLunar, onIsLunarChange, expanded)
    }
}
