package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.NoteFollowUp
import kotlinx.coroutines.CoroutineScope

/** Restores the saved draft for a new comment on the follow-up shown in the add dialog. */
internal fun restoreNewCommentDraft(
    commentDraftPrefs: SharedPreferences,
    showAddCommentDialog: MutableState<NoteFollowUp?>,
    commentContent: MutableState<String>
): suspend CoroutineScope.() -> Unit = {
    val followUp = showAddCommentDialog.value
    if (followUp != null) {
        // This key format must match the one saveCommentDraft writes for a new comment.
        val key = "note_comment_draft_" + followUp.id + "_new"
        // With no saved draft, the field is cleared instead of keeping text from an earlier
        // dialog.
        commentContent.value = commentDraftPrefs.getString(key, "") ?: ""
    }
}
