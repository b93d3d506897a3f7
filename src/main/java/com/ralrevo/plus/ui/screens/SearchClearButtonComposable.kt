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
 * Trailing clear action for the search field. It renders nothing while the query is empty.
 */
@Composable
internal fun SearchClearButton(searchQueryState: MutableState<String>) {
    // The clear button only shows while there is a query
    if (searchQueryState.value.isNotEmpty()) {
        // Writing the empty string hides this button on the next recomposition, because the
        // emptiness check above then fails.
        IconButton(
            onClick = { searchQueryState.value = "" },
            modifier = Modifier.size(24.dp)
        ) {
            Icon(Icons.Default.Clear, contentDescription = "清除")
        }
    }
}
