/*
 * Loads the notes shown for a chosen category. A null id means all notes, -1 means uncategorized
 * notes, and any other id filters to that category.
 */
package com.ralrevo.plus.viewmodel

import com.ralrevo.plus.data.model.NoteObx_

fun NoteViewModel.selectCategory(categoryId: Int?) {
    val notes = when (categoryId) {
        // The database sorts pinned notes first and then by the most recent update.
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
    // Converted notes go through applySort before the selected-category list is replaced.
    _selectedCategoryNotes.value = applySort(notes.map { buildNoteFromObx(it) })
}
