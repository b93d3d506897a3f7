package com.ralrevo.plus

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.viewmodel.NoteViewModel

class MainActivityEditNoteSuspend(
    private val viewModel: NoteViewModel,
    private val noteId: Int,
    private val currentNoteDelegate: MutableState<Note?>
) {

    suspend operator fun invoke() {
        // The result replaces the shared note state, so observers of that state see the reload.
        val note = viewModel.getNoteById(noteId)
        currentNoteDelegate.value = note
    }
}
