/*
 * Mirrors the comment label but is active in mode 0. Then it shows the arrow chosen by
 * isFollowUpDescending, the first color and bold weight, and other modes show the plain label in
 * the second color.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 跟进排序标签
 */
@Composable
private fun RowScope.FollowUpSortLabel(
    followUpSortMode: androidx.compose.runtime.MutableState<Int>,
    isFollowUpDescending: androidx.compose.runtime.MutableState<Boolean>
) {
    // For example, mode 0 with descending false gives "跟进↑", while mode 1 gives "跟进".
    val label = if (followUpSortMode.value == 0) {
        if (isFollowUpDescending.value) "跟进↓" else "跟进↑"
    } else {
        "跟进"
    }
    Text(
        text = label,
        style = MaterialTheme.typography.bodySmall,
        color = androidx.compose.ui.graphics.Color(
            if (followUpSortMode.value == 0) 0xFF2196F3 else 0xFF999999
        ),
        fontWeight = if (followUpSortMode.value == 0) {
            androidx.compose.ui.text.font.FontWeight.Bold
        } else {
            androidx.compose.ui.text.font.FontWeight.Normal
        }
    )
}
