/*
 * Builds a coroutine block that stores the shared comment text in preferences under a key naming
 * either the follow-up in the open add dialog or the follow-up and comment being edited. The add
 * dialog takes precedence when both are set, and nothing is written when neither is.
 */
package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import kotlinx.coroutines.CoroutineScope

/** Saves the current comment text as a draft for the new or edited comment, if any. */
internal fun saveCommentDraft(
    commentDraftPrefs: SharedPreferences,
    showAddCommentDialog: MutableState<NoteFollowUp?>,
    editingComment: MutableState<Pair<NoteFollowUp, NoteFollowUpComment>?>,
    commentContent: MutableState<String>
): suspend CoroutineScope.() -> Unit = {
    val key = if (showAddCommentDialog.value != null) {
        "note_comment_draft_" + showAddCommentDialog.value!!.id + "_new"
    } else if (editingComment.value != null) {
        val id = editingComment.value!!.first.id
        "note_comment_draft_" + id + "_" + editingComment.value!!.second.id
    } else {
        null
    }
    if (key != null) {
        // apply() writes to disk asynchronously, so the block returns without waiting for the
        // write.
        commentDraftPrefs.edit().putString(key, commentContent.value).apply()
    }
}
