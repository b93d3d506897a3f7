/*
 * Opens the comment action dialog for one comment. The comment's current text is copied into the
 * shared editing state before the dialog state is set to the follow-up and comment pair, so the
 * dialog opens already holding that text.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpComment

class EditCommentAction(
    private val comment: FollowUpComment,
    private val followUp: FollowUp,
    private val editingCommentContent: MutableState<String>,
    private val showCommentActionDialog: MutableState<Pair<FollowUp, FollowUpComment>?>
) : () -> Unit {
    override fun invoke() {
        editingCommentContent.value = comment.content
        showCommentActionDialog.value = followUp to comment
    }
}
