/*
 * Two dialogs, one for editing an existing follow-up and one for adding a new one to a note, share
 * a stateless input dialog and keep the typed text as a draft in a private shared-preferences
 * file. Each change to the text rewrites the draft. Confirming with non-blank text removes the
 * draft and then passes the trimmed text to the caller. Dismissing keeps the draft, so reopening
 * the same dialog brings the text back.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

import com.ralrevo.plus.data.model.NoteFollowUp

@Composable
fun EditFollowUpDialog(
    followUp: NoteFollowUp,
    onDismiss: () -> Unit,
    onUpdate: (Int, String) -> Unit
) {
    val context = LocalContext.current
    val draftPrefs = remember { context.getSharedPreferences("followup_draft_prefs", Context.MODE_PRIVATE) }
    // Edit drafts use their own key prefix, so editing follow-up 5 ("followup_edit_draft_5") and
    // adding to note 5 ("followup_add_draft_5") never share a draft.
    val draftKey = "followup_edit_draft_${followUp.id}"
    
    var content by remember { mutableStateOf(followUp.content) }
    
    // Load saved draft
    LaunchedEffect(Unit) {
        // Any stored draft, even an empty one, replaces the follow-up's current text. With no
        // stored key, the original content stays.
        draftPrefs.getString(draftKey, null)?.let { savedContent ->
            content = savedContent
        }
    }
    
    // Save draft when content changes
    LaunchedEffect(content) {
        // Because content is the effect key, this runs on the first composition and after every
        // edit. apply() writes in the background.
        draftPrefs.edit().putString(draftKey, content).apply()
    }
    
    FollowUpInputDialog(
        title = "编辑跟进记录",
        content = content,
        onContentChange = { content = it },
        onDismiss = onDismiss,
        onConfirm = {
            if (content.isNotBlank()) {
                // The draft is removed before the callback so a saved edit is not restored later.
                // Whitespace-only text neither clears the draft nor calls onUpdate.
                draftPrefs.edit().remove(draftKey).apply()
                onUpdate(followUp.id, content.trim())
            }
        }
    )
}

/**
 * Adds a follow-up to the note. The typed text is kept as a draft per note until it is confirmed.
 */
@Composable
fun AddFollowUpDialog(
    noteId: Int,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    val context = LocalContext.current
    val draftPrefs = remember { context.getSharedPreferences("followup_draft_prefs", Context.MODE_PRIVATE) }
    val draftKey = "followup_add_draft_$noteId"

    // The draft is read right away when the state is first created, falling back to "" when
    // nothing is stored.
    var content by remember { mutableStateOf(draftPrefs.getString(draftKey, "") ?: "") }

    // Save draft when content changes
    LaunchedEffect(content) {
        draftPrefs.edit().putString(draftKey, content).apply()
    }

    FollowUpInputDialog(
        title = "添加跟进记录",
        content = content,
        onContentChange = { content = it },
        onDismiss = onDismiss,
        onConfirm = {
            if (content.isNotBlank()) {
                draftPrefs.edit().remove(draftKey).apply()
                onConfirm(content.trim())
            }
        }
    )
}

/**
 * Holds no state of its own: the caller owns the text. The save button only calls onConfirm, so
 * closing the dialog is up to the caller.
 */
@Composable
fun FollowUpInputDialog(
    title: String,
    content: String,
    onContentChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(text = "保存")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "取消")
            }
        },
        title = { Text(text = title, fontSize = 16.sp) },
        text = {
            OutlinedTextField(
                value = content,
                onValueChange = onContentChange,
                modifier = Modifier.fillMaxWidth()
            )
        }
    )
}
