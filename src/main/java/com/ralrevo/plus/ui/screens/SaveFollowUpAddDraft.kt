/*
 * Persists the add dialog's current text as a per-contact draft in SharedPreferences, but only
 * while that dialog is showing.
 */
package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * 添加对话框打开时保存草稿
 */
internal class SaveFollowUpAddDraft(
    private val followUpDraftPrefs: SharedPreferences,
    private val contactId: Int,
    private val showAddDialog: MutableState<Boolean>,
    private val followUpContent: MutableState<String>
) {

    /**
     * Declared suspend, though the body makes no suspending call; when the dialog is hidden,
     * nothing is written.
     */
    suspend operator fun invoke() {
        if (showAddDialog.value) {
            // Contact 42 gives the key "contact_followup_add_draft_42", and apply returns before
            // the write reaches disk.
            followUpDraftPrefs.edit()
                .putString(
                    "contact_followup_add_draft_" + contactId,
                    followUpContent.value
                )
                .apply()
        }
    }
}
