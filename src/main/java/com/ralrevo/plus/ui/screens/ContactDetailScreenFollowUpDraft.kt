/*
 * Restores a saved follow-up draft from SharedPreferences into the editor state while the add
 * dialog is showing.
 */
package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * 打开新增跟进对话框时，从 SharedPreferences 恢复已保存的跟进草稿。
 */
internal class ContactDetailScreenFollowUpDraft(
    private val followUpDraftPrefs: SharedPreferences,
    private val contactId: Int,
    private val showAddDialog: MutableState<Boolean>,
    private val followUpContent: MutableState<String>
) {
    fun run() {
        if (showAddDialog.value) {
            // The key is per contact id, and a missing draft clears the field to empty.
            followUpContent.value =
                followUpDraftPrefs.getString("contact_followup_add_draft_$contactId", "") ?: ""
        }
    }
}
