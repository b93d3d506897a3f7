/*
 * Builds a coroutine block that, while an existing comment is being edited, loads its draft into
 * the shared comment text, using the same key shape the save block writes for edits.
 */
package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import kotlinx.coroutines.CoroutineScope

/** Restores the saved draft of the comment being edited, falling back to its current content. */
internal fun restoreEditCommentDraft(
    commentDraftPrefs: SharedPreferences,
    editingComment: MutableState<Pair<NoteFollowUp, NoteFollowUpComment>?>,
    commentContent: MutableState<String>
): suspend CoroutineScope.() -> Unit = {
    val pair = editingComment.value
    if (pair != null) {
        val (followUp, comment) = pair
        val key = "note_comment_draft_" + followUp.id + "_" + comment.id
        val saved = commentDraftPrefs.getString(key, null)
        // An empty saved draft is kept as is; only a missing key falls back to the comment's
        // stored content.
        commentContent.value = if (saved == null) comment.content else saved
    }
}
