/*
 * Deletes a note and everything attached to it: its follow-ups with their alarms and comments, the
 * note's own reminder alarm and records, and its contact links. Dependents are removed before the
 * note, so no row is left referring to a deleted note. The returned flag covers only the note row,
 * so false means that note id did not exist.
 */
package com.ralrevo.plus.viewmodel

import android.app.Application

import com.ralrevo.plus.data.model.NoteContactObx_
import com.ralrevo.plus.data.model.NoteFollowUpCommentObx_
import com.ralrevo.plus.data.model.NoteFollowUpObx_
import com.ralrevo.plus.data.model.NoteReminderObx_
import com.ralrevo.plus.utils.NoteReminderScheduler

suspend fun NoteViewModel.deleteNoteWithCascade(noteId: Int): Boolean {
    // 1. 删除关联跟进和评论
    val followUps = noteFollowUpBox.query()
        .equal(NoteFollowUpObx_.noteId, noteId.toLong())
        .build().find()
    // 取消跟进关联的提醒
    for (followUp in followUps) {
        if (followUp.isActiveReminder) {
            // The scheduler takes Int ids, so the stored Long id is narrowed here.
            NoteReminderScheduler.cancelFollowUpReminder(getApplication<Application>(), followUp.id.toInt())
        }
    }
    // 删除跟进关联的评论
    for (followUp in followUps) {
        // Comments are found through the follow-up list fetched above, so they must be removed
        // before the follow-ups themselves are deleted.
        noteFollowUpCommentBox.query()
            .equal(NoteFollowUpCommentObx_.followUpId, followUp.id)
            .build().remove()
    }
    // 删除所有跟进
    noteFollowUpBox.query()
        .equal(NoteFollowUpObx_.noteId, noteId.toLong())
        .build().remove()
    // 2. 取消并删除主笔记的提醒闹钟及数据记录
    NoteReminderScheduler.cancelNoteReminder(getApplication<Application>(), noteId)
    // The note's alarm is cancelled even when no reminder row exists, and the rows are removed
    // afterwards.
    noteReminderBox.query()
        .equal(NoteReminderObx_.noteId, noteId.toLong())
        .build().remove()
    // 删除笔记关联的联系人关系
    noteContactBox.query()
        .equal(NoteContactObx_.noteId, noteId.toLong())
        .build().remove()
    // 3. 删除笔记本身
    return noteBox.remove(noteId.toLong())
}
