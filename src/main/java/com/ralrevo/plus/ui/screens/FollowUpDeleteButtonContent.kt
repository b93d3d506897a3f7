/*
 * Renders the confirm button of a delete dialog: a tap asks the view model to delete this
 * follow-up, then resets the shared showDeleteDialog state to null.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.viewmodel.FollowUpViewModel

/**
 * 确认删除按钮内容
 */
@Composable
internal fun FollowUpDeleteButtonContent(
    viewModel: FollowUpViewModel,
    followUp: FollowUp,
    showDeleteDialog: MutableState<FollowUp?>
) {
    // Deletion is requested first, and the state is cleared afterwards in the same click handler.
    TextButton(
        onClick = {
            viewModel.deleteFollowUp(followUp)
            showDeleteDialog.value = null
        }
    ) {
        Text("删除", color = Color(0xFFFF9800))
    }
}
