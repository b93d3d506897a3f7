package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.ralrevo.plus.data.model.Note

/**
 * 文本模式下的最终显示内容
 */
internal class NoteContentTextContent(
    private var currentNote: Note,
    private var editingNoteContent: MutableState<String>,
    private var originalNoteContent: MutableState<String>,
    private var isEditingNoteContent: MutableState<Boolean>,
) : @Composable() (() -> Unit) {
    /**
     * Double-click enters edit mode. Both the editing and original copies start from the note's
     * content, so the change checks see no difference and nothing is saved until the user actually
     * types.
     */
    @Composable
    override fun invoke() {
        Text(
            text = currentNote.content.toString(),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onDoubleClick = {
                        editingNoteContent.value = currentNote.content
                        originalNoteContent.value = currentNote.content
                        isEditingNoteContent.value = true
                    },
                    onClick = {}
                )
        )
    }
}
