/*
 * Two overloads that fill a Compose state with the comments of a follow-up. A contact FollowUp is
 * read through ContactFollowUpCommentHelper, and a NoteFollowUp through FollowUpCommentHelper.
 * Each call replaces the whole list in one assignment, so readers recompose with the new list. The
 * first overload is suspend and must run in a coroutine.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpComment
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import com.ralrevo.plus.utils.ContactFollowUpCommentHelper
import com.ralrevo.plus.utils.FollowUpCommentHelper

suspend fun loadFollowUpComments(
    commentsState: MutableState<List<FollowUpComment>>,
    followUp: FollowUp
) {
    commentsState.value = ContactFollowUpCommentHelper.getComments(followUp)
}

/**
 * 加载跟进的批注列表
 */
internal fun loadFollowUpComments(
    commentsState: androidx.compose.runtime.MutableState<List<NoteFollowUpComment>>,
    followUp: NoteFollowUp
) {
    commentsState.value = FollowUpCommentHelper.getComments(followUp)
}
