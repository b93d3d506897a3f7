/*
 * Follows the same debounce-and-compare flow as the comment save, keyed by follow-up id and saved
 * through the view model.
 */
package com.ralrevo.plus.ui.screens

import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.viewmodel.NoteViewModel
import kotlinx.coroutines.delay

/**
 * 跟进内容自动保存
 */
internal suspend fun autoSaveFollowUpContent(
    followUp: NoteFollowUp,
    editingFollowUpContent: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    originalFollowUpContent: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    viewModel: NoteViewModel
) {
    delay(800) // 防抖延迟
    val editContent = editingFollowUpContent[followUp.id]
    val originalContent = originalFollowUpContent[followUp.id]
    // 只有当内容真正改变时才保存
    if (editContent != null && originalContent != null && editContent != originalContent) {
        // Reached only when both maps hold an entry for this id, so an id that was never loaded
        // for editing is skipped. Updating the original afterwards makes an unchanged repeat call
        // a no-op.
        viewModel.updateFollowUpContentOnly(followUp.id, editContent)
        // 更新原始内容为新保存的内容
        originalFollowUpContent[followUp.id] = editContent
    }
}
