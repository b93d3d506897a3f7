/*
 * Builds the scrolling body of a note detail screen: a note header, an optional contacts card and
 * the follow-up card, all fed from state holders owned by the caller. The list also acts as a
 * tap-to-commit surface. A tap on its background, when no text field has focus, saves any changed
 * note, follow-up or comment text through the view model or FollowUpCommentHelper and leaves edit
 * mode. Each edit is compared with an original copy kept in a parallel state or map, so unchanged
 * text causes no write.
 */
package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteContactEntity
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import com.ralrevo.plus.utils.FollowUpCommentHelper
import com.ralrevo.plus.viewmodel.ContactViewModel
import com.ralrevo.plus.viewmodel.NoteViewModel

/**
 * Every field is a reference to caller-owned state, so writes made here or in the child items
 * reach everyone holding the same holders; noteId and currentNote are plain values fixed for this
 * instance.
 */
internal class NoteDetailListContent(
    private val listInteractionSource: MutableInteractionSource,
    private val viewModel: NoteViewModel,
    private val noteId: Int,
    private val currentNote: Note,
    private val contactViewModel: ContactViewModel,
    private val onContactClick: (Int) -> Unit,
    private val prefs: SharedPreferences,
    private val editingFollowUpContent: SnapshotStateMap<Int, String>,
    private val originalFollowUpContent: SnapshotStateMap<Int, String>,
    private val editingCommentContent: SnapshotStateMap<Int, String>,
    private val originalCommentContent: SnapshotStateMap<Int, String>,
    private val hasTextFieldFocus: MutableState<Boolean>,
    private val isEditingNoteContent: MutableState<Boolean>,
    private val editingNoteContent: MutableState<String>,
    private val originalNoteContent: MutableState<String>,
    private val editingFollowUpId: MutableState<Int?>,
    private val editingCommentId: MutableState<Int?>,
    private val followUps: MutableState<List<NoteFollowUp>>,
    private val noteContacts: MutableState<List<NoteContactEntity>>,
    private val followUpSortMode: MutableState<Int>,
    private val isFollowUpDescending: MutableState<Boolean>,
    private val isCommentDescending: MutableState<Boolean>,
    private val showAddFollowUpDialog: MutableState<Boolean>,
    private val commentRefreshCounter: MutableState<Int>,
    private val showFollowUpActionMenu: MutableState<NoteFollowUp?>,
    private val commentContent: MutableState<String>,
    private val editingComment: MutableState<Pair<NoteFollowUp, NoteFollowUpComment>?>
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The caller's paddingValues come first and the fixed 4.dp inset is added inside them;
        // indication = null keeps background taps from showing a ripple.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(4.dp)
                .clickable(
                    interactionSource = listInteractionSource,
                    indication = null
                ) {
                    // Tapping outside a text field commits any pending note, follow-up or comment edit
                    if (hasTextFieldFocus.value) return@clickable

                    // Note text is written only when it differs from originalNoteContent, but edit
                    // mode is left either way, so a tap with unchanged text just closes the
                    // editor.
                    if (isEditingNoteContent.value) {
                        if (editingNoteContent.value != originalNoteContent.value) {
                            viewModel.updateNoteContent(noteId, editingNoteContent.value)
                        }
                        isEditingNoteContent.value = false
                    }
                    // Note, follow-up and comment edits are checked independently, so one tap can
                    // commit all three.
                    editingFollowUpId.value?.let { id ->
                        val newContent = editingFollowUpContent[id]
                        val originalContent = originalFollowUpContent[id]
                        // Both map entries must exist and differ: for id 5 with original "Call
                        // back" and edited "Call back Monday" the update is sent, while a missing
                        // entry in either map skips the write; the id is still cleared below and
                        // the map entries stay in place.
                        if (newContent != null && originalContent != null && newContent != originalContent) {
                            viewModel.updateFollowUpContentOnly(id, newContent)
                        }
                        editingFollowUpId.value = null
                    }
                    editingCommentId.value?.let { id ->
                        val newCommentContent = editingCommentContent[id]
                        val originalComment = originalCommentContent[id]
                        if (newCommentContent != null && originalComment != null &&
                            newCommentContent != originalComment) {
                            // Only the comment id is known here, so the owning follow-up is found
                            // by scanning each follow-up's comments; the first one containing the
                            // id wins, and the comment object is then looked up again within it.
                            val targetFollowUp = followUps.value.find { followUp ->
                                FollowUpCommentHelper.getComments(followUp).any { it.id == id }
                            }
                            val targetComment = targetFollowUp?.let { followUp ->
                                FollowUpCommentHelper.getComments(followUp).find { it.id == id }
                            }
                            // If the comment or its follow-up is no longer in the list, nothing is
                            // written, yet editing still ends at the reset below.
                            if (targetFollowUp != null && targetComment != null) {
                                FollowUpCommentHelper.updateComment(targetFollowUp, targetComment, newCommentContent)
                            }
                        }
                        editingCommentId.value = null
                    }
                }
        ) {
            // The header is always the first item, whatever the contacts and follow-ups hold.
            item {
                NoteHeaderItem(
                    viewModel = viewModel,
                    noteId = noteId,
                    isEditingNoteContent = isEditingNoteContent,
                    editingNoteContent = editingNoteContent,
                    hasTextFieldFocus = hasTextFieldFocus,
                    originalNoteContent = originalNoteContent,
                    currentNote = currentNote
                )
            }

            // An empty contact list adds no item at all, so no empty card is drawn.
            if (noteContacts.value.isNotEmpty()) {
                item {
                    ContactCardItem(
                        noteContacts = noteContacts,
                        onContactClick = onContactClick,
                        contactViewModel = contactViewModel
                    )
                }
            }

            item {
                // FollowUpCardItem is built anew each time this item composes and is invoked at
                // once with the item's LazyItemScope.
                FollowUpCardItem(
                    followUps = followUps,
                    prefs = prefs,
                    followUpSortMode = followUpSortMode,
                    isFollowUpDescending = isFollowUpDescending,
                    isCommentDescending = isCommentDescending,
                    showAddFollowUpDialog = showAddFollowUpDialog,
                    commentRefreshCounter = commentRefreshCounter,
                    editingFollowUpContent = editingFollowUpContent,
                    viewModel = viewModel,
                    editingFollowUpId = editingFollowUpId,
                    hasTextFieldFocus = hasTextFieldFocus,
                    originalFollowUpContent = originalFollowUpContent,
                    showFollowUpActionMenu = showFollowUpActionMenu,
                    editingCommentContent = editingCommentContent,
                    editingCommentId = editingCommentId,
                    originalCommentContent = originalCommentContent,
                    commentContent = commentContent,
                    editingComment = editingComment
                )(this)
            }
        }
    }
}
