/*
 * Acts as the cleanup when a follow-up editor leaves composition. It saves changed text through
 * the view model, then clears editingFollowUpId so no follow-up is left marked as being edited.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.viewmodel.NoteViewModel

/**
 * 跟进编辑离开时的处理
 */
internal class FollowUpEditDisposable(
    private val editingFollowUpContent: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    private val followUp: NoteFollowUp,
    private val originalFollowUpContent: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    private val viewModel: NoteViewModel,
    private val editingFollowUpId: androidx.compose.runtime.MutableState<Int?>
) : DisposableEffectResult {
    override fun dispose() {
        // 离开时自动保存
        val editContent = editingFollowUpContent[followUp.id]
        val originalContent = originalFollowUpContent[followUp.id]
        // Saves only when both maps hold this id and the texts differ. The original map is not
        // updated here.
        if (editContent != null && originalContent != null && editContent != originalContent) {
            viewModel.updateFollowUpContentOnly(followUp.id, editContent)
        }
        // This runs whether or not a save happened.
        editingFollowUpId.value = null
    }
}
