/*
 * Renders a close icon button that dismisses the follow-up action menu by setting the shared
 * selected-follow-up state to null.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.ralrevo.plus.data.model.NoteFollowUp

internal class FollowUpActionMenuButton(
    private val showFollowUpActionMenu: MutableState<NoteFollowUp?>
) {
    @Composable
    operator fun invoke() {
        // Writing the caller-owned state rather than local state lets every composable that reads
        // showFollowUpActionMenu recompose and see null.
        TextButton(onClick = { showFollowUpActionMenu.value = null }) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                tint = Color(0xFF212121)
            )
        }
    }
}
