package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpComment
import com.ralrevo.plus.utils.ContactFollowUpCommentHelper

suspend fun loadFollowUpComments(
    commentsState: MutableState<List<FollowUpComment>>,
    followUp: FollowUp
) {
    // Replaces the whole list, so readers of the state see the fetched comments.
    commentsState.value = ContactFollowUpCommentHelper.getComments(followUp)
}
