/*
 * Fetches a note by id through the view model and publishes it into the given state holder.
 */
package com.ralrevo.plus

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.viewmodel.NoteViewModel

suspend fun loadNoteState(
    viewModel: NoteViewModel,
    noteId: Int,
    currentNoteDelegate: MutableState<Note?>
) {
    val note = viewModel.getNoteById(noteId)
    currentNoteDelegate.value = note
}
