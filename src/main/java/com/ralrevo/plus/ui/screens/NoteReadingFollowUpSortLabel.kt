/*
 * Shows a label for a sort order inside a Row. It reads a shared boolean state and displays one of
 * two fixed labels in a fixed color with the bodyMedium style.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// javaClass: com.ralrevo.plus.ui.screens.NoteReadingScreenKt$NoteReadingScreen$3$1$1$1$1$1$2
 class NoteReadingFollowUpSortLabel(
    val isFollowUpDescending: MutableState<Boolean>,
) {
    @Composable

    fun RowScope.invoke() {
        // Reading .value inside the composable ties this call to the state, so a change made
        // elsewhere recomposes the label with the other text.
        val isDescending = isFollowUpDescending.value
        val buttonText = if (isDescending) "倒序" else "正序"
        Text(
            text = buttonText,
            color = Color(0xFF2196F3),
            style = MaterialTheme.typography.bodyMedium
        )
    }

}
