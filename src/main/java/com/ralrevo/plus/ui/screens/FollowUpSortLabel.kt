package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
fun FollowUpSortLabel(scope: RowScope, isFollowUpDescending: MutableState<Boolean>) {
    // The label mirrors the current sort flag: descending shows 倒序, ascending shows 正序.
    Text(
        text = if (isFollowUpDescending.value) "倒序" else "正序",
        color = Color(0xFF_2196F3),
        style = MaterialTheme.typography.bodyMedium
    )
}
