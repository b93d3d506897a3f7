/*
 * Replaces the comments state with the list FollowUpCommentHelper.getComments returns for the
 * given follow-up. Composables reading commentsState then recompose with that list.
 */
package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import com.ralrevo.plus.utils.FollowUpCommentHelper

/**
 * 加载跟进的批注列表
 */
private fun loadFollowUpComments(
    commentsState: androidx.compose.runtime.MutableState<List<NoteFollowUpComment>>,
    followUp: NoteFollowUp
) {
    commentsState.value = FollowUpCommentHelper.getComments(followUp)
}
