/*
 * Renders one page of a paged note. It picks the string at currentPage from allContentParts and
 * shows it in a full-width, horizontally centred column. The text takes its size, family and
 * colour from the shared state holders, so it redraws when any of them changes.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/**
 * 显示当前页的正文内容（页码超出范围时不显示）
 */
@Composable
internal fun NoteReadingPageContent(
    allContentParts: List<String>,
    currentPage: MutableState<Int>,
    fontSize: MutableState<Float>,
    fontFamily: MutableState<FontFamily>,
    fontColor: MutableState<Color>
) {
    // A page index at or past the list size draws nothing. For example, index 3 with three parts
    // is skipped, and an empty list draws nothing for any page.
    if (currentPage.value < allContentParts.size) {
        // The page text uses a line height of 1.8 times the font size, so 16 sp text gets 28.8 sp
        // lines.
        val content = allContentParts[currentPage.value]
        
        // 正文水平居中
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 内容
            Text(
                text = content,
                color = fontColor.value,
                fontSize = fontSize.value.sp,
                fontFamily = fontFamily.value,
                lineHeight = (fontSize.value * 1.8f).sp,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
