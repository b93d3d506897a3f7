package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralrevo.plus.viewmodel.NoteViewModel

// 删除确认按钮
@Composable
internal fun NoteDeleteConfirmButton(
    viewModel: NoteViewModel,
    noteId: Int,
    onBack: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>
) {
    // 删除事项确认按钮
    TextButton(
        onClick = {
            viewModel.deleteNoteById(noteId)
            showDeleteConfirm.value = false
            onBack()
        },
        content = { Text(text = "删除") }
    )
}
