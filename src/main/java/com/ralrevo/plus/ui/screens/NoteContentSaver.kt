/*
 * After an 800 ms wait, saves the edited note text through the view model when it differs from
 * originalNoteContent, then stores it there as the new saved baseline.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.viewmodel.NoteViewModel

import kotlinx.coroutines.delay

/** 等待 800ms 后，若编辑内容有变化则保存 */
internal class NoteContentSaver(
    private val viewModel: NoteViewModel,
    private val noteId: Int,
    private val editingNoteContent: MutableState<String>,
    private val originalNoteContent: MutableState<String>
) {
    suspend operator fun invoke() {
        // If the calling coroutine is cancelled during this wait, nothing is saved.
        delay(800L)
        if (editingNoteContent.value != originalNoteContent.value) {
            viewModel.updateNoteContent(noteId, editingNoteContent.value)
            originalNoteContent.value = editingNoteContent.value
        }
    }
}
