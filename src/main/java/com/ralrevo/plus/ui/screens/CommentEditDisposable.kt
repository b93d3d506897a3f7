/*
 * Acts as the DisposableEffect cleanup for one comment's editor. When the editor leaves, it saves
 * the edited text if it differs from the original. Unlike the debounced save, it leaves the
 * original map unchanged.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import com.ralrevo.plus.utils.FollowUpCommentHelper

/**
 * 批注编辑离开时的处理
 */
internal class CommentEditDisposable(
    private val editingCommentContent: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    private val comment: NoteFollowUpComment,
    private val originalCommentContent: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    private val followUp: NoteFollowUp
) : DisposableEffectResult {
    override fun dispose() {
        // 离开时自动保存
        val editContent = editingCommentContent[comment.id]
        val originalContent = originalCommentContent[comment.id]
        // Both entries must exist and differ. If the debounced save has already run, the two texts
        // match and no second save happens.
        if (editContent != null && originalContent != null && editContent != originalContent) {
            FollowUpCommentHelper.updateComment(followUp, comment, editContent)
        }
    }
}
