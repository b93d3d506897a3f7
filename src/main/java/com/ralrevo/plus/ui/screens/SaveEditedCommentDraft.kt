/*
 * Stores the text being edited as a draft for the comment shown in the action dialog. Nothing is
 * written when the dialog state is null. apply() updates the preferences in memory at once and
 * writes them to disk in the background.
 */
package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpComment

suspend fun saveEditedCommentDraft(
    commentDraftPrefs: SharedPreferences,
    showCommentActionDialog: MutableState<Pair<FollowUp, FollowUpComment>?>,
    editingCommentContent: MutableState<String>
) {
    showCommentActionDialog.value?.let { (followUp, comment) ->
        commentDraftPrefs.edit()
            .putString(
                "contact_comment_draft_${followUp.id}_${comment.id}",
                editingCommentContent.value
            )
            .apply()
    }
}
