/*
 * Deletes one follow-up together with its pending alarm and its comments, returning whether the
 * follow-up row itself was found and removed.
 */
package com.ralrevo.plus.viewmodel

import android.app.Application

import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpCommentObx_
import com.ralrevo.plus.utils.NoteReminderScheduler

suspend fun NoteViewModel.deleteFollowUpWithCascade(followUp: NoteFollowUp): Boolean {
    // 先取消关联提醒
    if (followUp.isActiveReminder) {
        // Only follow-ups flagged as active reminders have an alarm to cancel, and it is keyed by
        // the follow-up's id.
        NoteReminderScheduler.cancelFollowUpReminder(getApplication<Application>(), followUp.id)
    }
    // 删除关联评论
    noteFollowUpCommentBox.query()
        .equal(NoteFollowUpCommentObx_.followUpId, followUp.id.toLong())
        .build().remove()
    // 删除跟进本身
    return noteFollowUpBox.remove(followUp.id.toLong())
}
