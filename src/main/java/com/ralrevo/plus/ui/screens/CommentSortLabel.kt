/*
 * Builds the comment sort label. Mode 1 marks it active, with an arrow taken from
 * isCommentDescending, the first color and bold weight. Any other mode shows the plain label in
 * the second color.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 批注排序标签
 */
@Composable
internal fun RowScope.CommentSortLabel(
    followUpSortMode: androidx.compose.runtime.MutableState<Int>,
    isCommentDescending: androidx.compose.runtime.MutableState<Boolean>
) {
    // For example, mode 1 with descending true gives "批注↓", while mode 0 gives "批注" whatever the
    // direction.
    val label = if (followUpSortMode.value == 1) {
        if (isCommentDescending.value) "批注↓" else "批注↑"
    } else {
        "批注"
    }
    Text(
        text = label,
        style = MaterialTheme.typography.bodySmall,
        color = androidx.compose.ui.graphics.Color(
            if (followUpSortMode.value == 1) 0xFF2196F3 else 0xFF999999
        ),
        fontWeight = if (followUpSortMode.value == 1) {
            androidx.compose.ui.text.font.FontWeight.Bold
        } else {
            androidx.compose.ui.text.font.FontWeight.Normal
        }
    )
}
