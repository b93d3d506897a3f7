/*
 * Shows a 24 dp clear icon beside the search field only while the query has text; a tap empties
 * that shared MutableState.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Button in [ContactListScreen] that clears [searchQuery], shown only while
 * [searchQuery] is non-empty.
 */
internal class ClearSearchButton(private val searchQuery: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // Reading searchQuery here subscribes this composable, so emptying it in onClick makes the
        // button vanish on the next recomposition.
        if (searchQuery.value.isNotEmpty()) {
            IconButton(
                onClick = { searchQuery.value = "" },
                modifier = Modifier.size(24.dp)
            ) {
                Icon(Icons.Default.Clear, contentDescription = "清除")
            }
        }
    }
}
