/*
 * Saves one comment's edited text after a pause, but only when its edit-map entry differs from its
 * original-map entry. The saved text then becomes the new original.
 */
package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import com.ralrevo.plus.utils.FollowUpCommentHelper
import kotlinx.coroutines.delay

/**
 * 批注内容自动保存
 */
internal suspend fun autoSaveCommentContent(
    comment: NoteFollowUpComment,
    editingCommentContent: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    originalCommentContent: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    followUp: NoteFollowUp
) {
    // If the calling coroutine is cancelled during this wait, delay throws and nothing is saved,
    // so a burst of rapid calls ends in one save.
    delay(800) // 防抖延迟
    val editContent = editingCommentContent[comment.id]
    val originalContent = originalCommentContent[comment.id]
    // 只有当内容真正改变时才保存
    if (editContent != null && originalContent != null && editContent != originalContent) {
        FollowUpCommentHelper.updateComment(followUp, comment, editContent)
        // 更新原始内容为新保存的内容
        originalCommentContent[comment.id] = editContent
    }
}
