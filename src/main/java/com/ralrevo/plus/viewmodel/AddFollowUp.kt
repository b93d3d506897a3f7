/*
 * Saves a timestamped follow-up for a note, then refreshes the note's latest follow-up date and
 * reloads notes and reminders.
 */
package com.ralrevo.plus.viewmodel

import com.ralrevo.plus.data.model.NoteFollowUpObx

suspend fun NoteViewModel.addFollowUp(
    noteId: Int,
    content: String,
) {
    // Id 0 makes ObjectBox assign a new id on put.
    val obx = NoteFollowUpObx(0L, noteId.toLong(), content, System.currentTimeMillis())
    noteFollowUpBox.put(obx)
    refreshLatestFollowUpDate(noteId.toLong())
    loadNotesAndReminders()
}
