/*
 * Stores the text of a new, unsaved comment as a draft for the follow-up in the add-comment
 * dialog, and does nothing when that state is null. The key ends in _new, so each follow-up id
 * keeps one new-comment draft, and every save replaces it.
 */
package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.FollowUp

suspend fun saveNewCommentDraft(
    commentDraftPrefs: SharedPreferences,
    showAddCommentDialog: MutableState<FollowUp?>,
    commentContent: MutableState<String>
) {
    showAddCommentDialog.value?.let { followUp ->
        commentDraftPrefs.edit()
            .putString(
                "contact_comment_draft_${followUp.id}_new",
                commentContent.value
            )
            .apply()
    }
}
