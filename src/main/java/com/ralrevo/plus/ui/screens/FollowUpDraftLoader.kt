/*
 * Fills the edit text for the follow-up held in showEditDialog, preferring a saved draft in
 * preferences over the follow-up's stored content.
 */
package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.data.model.FollowUp

/**
 * 跟进草稿加载逻辑
 */
internal suspend fun loadFollowUpDraft(
    followUpDraftPrefs: SharedPreferences,
    showEditDialog: MutableState<FollowUp?>,
    editContent: MutableState<String>
) {
    // Returns without touching editContent when no follow-up is being edited.
    val followUp = showEditDialog.value ?: return
    // Drafts are kept per follow-up id; for example, id 7 reads the key ending in _7.
    val draftKey = "contact_followup_edit_draft_${followUp.id}"
    val draft = followUpDraftPrefs.getString(draftKey, null)
    editContent.value = draft ?: followUp.content
}
