/*
 * Runs a prepared contact-link query and publishes the results to a state flow, narrowing the
 * stored Long ids to Int for the entity model.
 */
package com.ralrevo.plus.viewmodel

import com.ralrevo.plus.data.model.NoteContactEntity
import com.ralrevo.plus.data.model.NoteContactObx

import io.objectbox.query.Query

import kotlinx.coroutines.flow.MutableStateFlow

fun getContactsByNoteId(
    query: Query<NoteContactObx>,
    flow: MutableStateFlow<List<NoteContactEntity>>,
) {
    // Replaces the whole list in one assignment, and a query with no matches publishes an empty
    // list.
    flow.value = query.find().map {
        NoteContactEntity(
            id = it.id.toInt(),
            noteId = it.noteId.toInt(),
            contactId = it.contactId.toInt(),
            remark = it.remark,
            createdAt = it.createdAt
        )
    }
}
