/*
 * Shows the placeholder text when the picker list has no rows, picking one of two messages by
 * whether any filter is active.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.MultiContactPickerEmptyText(
    searchQuery: MutableState<String>,
    selectedCategoryId: MutableState<Int?>
) {
    // The first message appears only when the search query is empty and no category is chosen. Any
    // query text or category selection, including -1, switches to the second message.
    Text(
        text = if (searchQuery.value.isEmpty() && selectedCategoryId.value == null) {
            "暂无联系人"
        } else {
            "未找到匹配的联系人"
        },
        modifier = Modifier.padding(16.dp),
        color = Color.Gray,
        style = MaterialTheme.typography.bodyMedium
    )
}
