/*
 * Renders the previous-page label in a row, 2sp smaller than the shared font size.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.PreviousPageLabel(
    fontSize: MutableState<Float>,
    currentPage: MutableState<Int>
) {
    Text(
        text = "◀ 上一页",
        color = if (currentPage.value > 0) Color(0xFF2196F3) else Color.Gray,
        fontSize = (fontSize.value - 2).sp
    )
}
