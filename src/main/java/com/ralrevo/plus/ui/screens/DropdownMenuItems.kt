/*
 * Supplies the two menu entries. Each reports its choice through the callback, with false for the
 * first and true for the second, then closes the menu by clearing the shared flag.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.DropdownMenuItems(
    onIsLunarChange: (Boolean) -> Unit,
    expanded: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("公历") },
        onClick = {
            onIsLunarChange(false)
            expanded.value = false
        }
    )
    DropdownMenuItem(
        text = { Text("农历") },
        onClick = {
            onIsLunarChange(true)
            expanded.value = false
        }
    )
}
