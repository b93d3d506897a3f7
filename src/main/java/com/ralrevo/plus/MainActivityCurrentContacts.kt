/*
 * Fetches every stored contact link belonging to one note by querying on its note id.
 */
package com.ralrevo.plus

import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteContactObx
import com.ralrevo.plus.data.model.NoteContactObx_

import io.objectbox.Box

class MainActivityCurrentContacts(
    private val noteContactBox: Box<NoteContactObx>,
    private val noteToUpdate: Note
) {

    fun load(): List<NoteContactObx> {
        // use closes the query after find, even if find throws.
        return noteContactBox.query()
            .equal(NoteContactObx_.noteId, noteToUpdate.id.toLong())
            .build()
            .use { it.find() }
    }
}
