/*
 * Loads the notes of a category for display. A null id lists all notes, -1 lists notes with no
 * category, and any other value filters on that category id.
 */
package com.ralrevo.plus.viewmodel

import com.ralrevo.plus.data.model.NoteObx_

fun NoteViewModel.restoreCategoryId(categoryId: Int?) {
    val notes = when (categoryId) {
        // Every branch orders pinned notes first and then newest update first.
        null -> noteBox.query()
            .orderDesc(NoteObx_.isPinned)
            .orderDesc(NoteObx_.updatedAt)
            .build().find()

        -1 -> noteBox.query()
            .isNull(NoteObx_.categoryId)
            .orderDesc(NoteObx_.isPinned)
            .orderDesc(NoteObx_.updatedAt)
            .build().find()

        else -> noteBox.query()
            .equal(NoteObx_.categoryId, categoryId.toLong())
            .orderDesc(NoteObx_.isPinned)
            .orderDesc(NoteObx_.updatedAt)
            .build().find()
    }
    // The query order is passed through applySort before the list is published.
    _selectedCategoryNotes.value = applySort(notes.map { buildNoteFromObx(it) })
}
