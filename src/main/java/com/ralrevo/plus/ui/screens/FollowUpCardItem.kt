/*
 * Draws the follow-up section of the note detail list as a flat, rounded, light-grey card with
 * 12.dp of space above it. All of its follow-up, comment, sorting and dialog state goes straight
 * through to FollowUpCardContent. Nothing is read or changed here. The state holders belong to the
 * caller, so changes made inside the card show up wherever the same holders are read.
 */
package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import com.ralrevo.plus.viewmodel.NoteViewModel

/**
 * Each field is a state holder or shared object passed by reference from the list, and the
 * instance keeps no state of its own.
 */
internal class FollowUpCardItem(
    private val followUps: MutableState<List<NoteFollowUp>>,
    private val prefs: SharedPreferences,
    private val followUpSortMode: MutableState<Int>,
    private val isFollowUpDescending: MutableState<Boolean>,
    private val isCommentDescending: MutableState<Boolean>,
    private val showAddFollowUpDialog: MutableState<Boolean>,
    private val commentRefreshCounter: MutableState<Int>,
    private val editingFollowUpContent: SnapshotStateMap<Int, String>,
    private val viewModel: NoteViewModel,
    private val editingFollowUpId: MutableState<Int?>,
    private val hasTextFieldFocus: MutableState<Boolean>,
    private val originalFollowUpContent: SnapshotStateMap<Int, String>,
    private val showFollowUpActionMenu: MutableState<NoteFollowUp?>,
    private val editingCommentContent: SnapshotStateMap<Int, String>,
    private val editingCommentId: MutableState<Int?>,
    private val originalCommentContent: SnapshotStateMap<Int, String>,
    private val commentContent: MutableState<String>,
    private val editingComment: MutableState<Pair<NoteFollowUp, NoteFollowUpComment>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The spacer sits inside the same lazy item as the card, so the gap above it scrolls with
        // the card.
        Spacer(modifier = Modifier.height(12.dp))
        
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5)),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            // Arguments are positional and several share a type, such as the Boolean states and
            // the Int-to-String maps, so they must stay in FollowUpCardContent's parameter order;
            // a swap would still compile and silently cross the wrong state.
            FollowUpCardContent(
                followUps,
                prefs,
                followUpSortMode,
                isFollowUpDescending,
                isCommentDescending,
                showAddFollowUpDialog,
                commentRefreshCounter,
                editingFollowUpContent,
                viewModel,
                editingFollowUpId,
                hasTextFieldFocus,
                originalFollowUpContent,
                showFollowUpActionMenu,
                editingCommentContent,
                editingCommentId,
                originalCommentContent,
                commentContent,
                editingComment
            )
        }
    }
}
