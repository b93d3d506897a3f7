/*
 * Click handler that passes the bound note's id to the note-detail callback.
 */
package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.Note

internal class NoteDetailClick(
    private val onNoteDetail: (Int) -> Unit,
    private val note: Note
) : Function0<Unit> {
  override fun invoke() {
    onNoteDetail(note.id)
  }
}
