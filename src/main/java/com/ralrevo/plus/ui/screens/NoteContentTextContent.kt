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
 *
 * Double-click enters edit mode. Both the editing and original copies start from the note's
 * content, so the change checks see no difference and nothing is saved until the user actually
 * types.
 */
@Composable
internal fun NoteContentTextContent(
    currentNote: Note,
    editingNoteContent: MutableState<String>,
    originalNoteContent: MutableState<String>,
    isEditingNoteContent: MutableState<Boolean>,
) {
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
