/*
 * Renders the next-page label in a row, sized 2sp below the shared reading font size.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.NextPageLabel(
    totalPages: Int,
    fontSize: MutableState<Float>,
    currentPage: MutableState<Int>
) {
    Text(
        text = "下一页 ▶",
        color = if (currentPage.value < totalPages - 1) Color(0xFF2196F3) else Color.Gray,
        fontSize = (fontSize.value - 2).sp
    )
}
