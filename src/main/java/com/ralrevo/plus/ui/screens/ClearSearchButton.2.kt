/*
 * Shows a clear icon only while the shared search text is non-empty; tapping it writes an empty
 * string back into that same state, which also hides the button.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 清除搜索按钮
 */
@Composable
private fun ClearSearchButton(
    searchQuery: MutableState<String>
) {
    if (searchQuery.value.isNotEmpty()) {
        IconButton(onClick = { searchQuery.value = "" }) {
            Icon(Icons.Default.Clear, contentDescription = "清除")
        }
    }
}
