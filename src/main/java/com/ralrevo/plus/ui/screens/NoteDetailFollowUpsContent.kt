/*
 * Renders the follow-up section of a note: a header with the entry count, two sort toggles and an
 * add icon, followed by either an empty hint or one card per follow-up. Every piece of state comes
 * in as a caller-owned MutableState or SnapshotStateMap. The sort toggles write both to those
 * states and to SharedPreferences under "followup_sort_mode", "followup_sort_descending" and
 * "comment_sort_descending". The ordered list is memoized with remember, and each card hands its
 * follow-up plus the editing states, unchanged, to FollowUpItem, which does the per-entry
 * rendering and editing.
 */
package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import com.ralrevo.plus.utils.FollowUpCommentHelper
import com.ralrevo.plus.viewmodel.NoteViewModel

/**
 * All state is passed in and owned by the caller, and this holds none of its own. Sort mode
 * 0 orders by follow-up followDate and mode 1 orders by latest comment time.
 */
@Composable
internal fun FollowUpCardContent(
    followUpsState: MutableState<List<NoteFollowUp>>,
    preferences: SharedPreferences,
    followUpSortModeState: MutableState<Int>,
    isFollowUpDescendingState: MutableState<Boolean>,
    isCommentDescendingState: MutableState<Boolean>,
    showAddFollowUpDialogState: MutableState<Boolean>,
    commentRefreshCounterState: MutableState<Int>,
    editingFollowUpContent: SnapshotStateMap<Int, String>,
    viewModel: NoteViewModel,
    editingFollowUpIdState: MutableState<Int?>,
    hasTextFieldFocusState: MutableState<Boolean>,
    originalFollowUpContent: SnapshotStateMap<Int, String>,
    showFollowUpActionMenuState: MutableState<NoteFollowUp?>,
    editingCommentContent: SnapshotStateMap<Int, String>,
    editingCommentIdState: MutableState<Int?>,
    originalCommentContent: SnapshotStateMap<Int, String>,
    commentContentState: MutableState<String>,
    editingCommentState: MutableState<Pair<NoteFollowUp, NoteFollowUpComment>?>,
) {
        // Property delegation reads the state's value, so each of these reads subscribes this
        // composable to recomposition; followUps is a val because this function never replaces the
        // list.
        val followUps by followUpsState
        // These var delegates write straight through to the caller's MutableState objects, so the
        // assignments in the click handlers below change state the caller and FollowUpItem also
        // observe.
        var followUpSortMode by followUpSortModeState
        var isFollowUpDescending by isFollowUpDescendingState
        var isCommentDescending by isCommentDescendingState
        var showAddFollowUpDialog by showAddFollowUpDialogState
        // Read here only as a remember key, while the state object itself is passed down to
        // FollowUpItem; a change to it forces the order to be recomputed even when followUps is
        // the same list.
        val commentRefreshCounter by commentRefreshCounterState
        Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically) {
                Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically) {
                    // The count comes from the unsorted list, which has the same size as the
                    // sorted one.
                    Text(
                            text = "跟进记录（${followUps.size}条）",
                            style =
                                    androidx.compose.material3.MaterialTheme.typography
                                            .titleSmall,
                            color = androidx.compose.ui.graphics.Color(0xFF666666),
                            fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.width(8.dp))
                    Row(
                            horizontalArrangement =
                                    Arrangement.spacedBy(
                                            4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                        // A tap on the follow-up sort button when it is already active flips its
                        // direction; otherwise it only switches to mode 0 and keeps the stored
                        // direction. For example, in mode 1 the first tap selects mode 0 and a
                        // second tap reverses the followDate order.
                        TextButton(
                                onClick = {
                                    if (followUpSortMode == 0) {
                                        isFollowUpDescending = !isFollowUpDescending
                                        // The in-memory flag is flipped first and the new value is
                                        // then persisted; apply() writes asynchronously, so the UI
                                        // does not wait on storage.
                                        preferences
                                                .edit()
                                                .putBoolean(
                                                        "followup_sort_descending",
                                                        isFollowUpDescending
                                                ).apply()
                                    } else {
                                        // Switching modes leaves both direction flags untouched,
                                        // so each mode comes back with the direction it last had.
                                        followUpSortMode = 0
                                        preferences.edit().putInt("followup_sort_mode", 0)
                                                .apply()
                                    }
                                },
                                contentPadding =
                                        PaddingValues(
                                                horizontal =
                                                        4.dp,
                                                vertical =
                                                        0.dp),
                                modifier = Modifier.heightIn(min = 32.dp).padding(horizontal = 2.dp)) {
                            // The label takes the state objects rather than values, so it can
                            // reflect the current mode and direction itself.
                            FollowUpSortLabel(followUpSortModeState, isFollowUpDescendingState)
                        }
                        // Mirrors the first button for mode 1: a tap while mode 1 is active flips
                        // the comment direction, and otherwise it only selects mode 1.
                        TextButton(
                                onClick = {
                                    if (followUpSortMode == 1) {
                                        isCommentDescending = !isCommentDescending
                                        preferences
                                                .edit()
                                                .putBoolean(
                                                        "comment_sort_descending",
                                                        isCommentDescending
                                                ).apply()
                                    } else {
                                        followUpSortMode = 1
                                        preferences.edit().putInt("followup_sort_mode", 1)
                                                .apply()
                                    }
                                },
                                contentPadding =
                                        PaddingValues(
                                                horizontal =
                                                        4.dp,
                                                vertical =
                                                        0.dp),
                                modifier = Modifier.heightIn(min = 32.dp).padding(horizontal = 2.dp)) {
                            // Mode 1 is shown with the comment direction flag, not the follow-up
                            // one, because each mode keeps its own direction.
                            CommentSortLabel(followUpSortModeState, isCommentDescendingState)
                        }
                    }
                }
                // The icon only raises the caller's dialog flag; the add-follow-up dialog itself
                // is not drawn in this function.
                Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = "添加跟进",
                        tint = androidx.compose.ui.graphics.Color(0xFF999999),
                        modifier =
                                Modifier.size(20.dp).clickable { showAddFollowUpDialog = true })
            }
            Spacer(modifier = Modifier.height(12.dp))
            // When the list is empty, no sorting is done and only the hint text is shown.
            if (followUps.isEmpty()) {
                Text(
                        text = "暂无跟进记录，点击右上角添加",
                        style =
                                androidx.compose.material3.MaterialTheme.typography
                                        .bodySmall,
                        color = androidx.compose.ui.graphics.Color(0xFF999999),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth())
            } else {
                // The keys cover every input the ordering reads: both modes' direction flags, the
                // mode, the list and the refresh counter. Comment times are fetched through
                // FollowUpCommentHelper rather than from a tracked state, so without the counter
                // key a comment change would leave a stale order.
                val sortedFollowUps =
                        androidx.compose.runtime.remember(
                                followUpSortMode,
                                isFollowUpDescending,
                                isCommentDescending,
                                followUps,
                                commentRefreshCounter
                        ) {
                            // Sort mode 1 orders by latest comment time; follow-ups without comments go last.
                            if (followUpSortMode == 1) {
                                // Builds an id-to-latest-comment-time map once per sort, so the
                                // comparator does map lookups instead of fetching comments on
                                // every comparison. A follow-up with no comments maps to null. If
                                // two follow-ups share an id, associate keeps the later entry's
                                // value for both.
                                val latestCommentTime =
                                        followUps.associate { followUp ->
                                            followUp.id to
                                                    FollowUpCommentHelper.getComments(followUp).maxByOrNull {
                                                        it.createdAt
                                                    }?.createdAt
                                        }
                                // sortedWith returns a new list and leaves the caller's followUps
                                // list untouched.
                                followUps.sortedWith { a, b ->
                                    val timeA = latestCommentTime[a.id]
                                    // Both lookups return null for follow-ups without comments,
                                    // and the when below orders on those nulls first.
                                    val timeB = latestCommentTime[b.id]
                                    // The null branches come before the direction check, so
                                    // entries without comments sink to the end in both directions.
                                    // For example, with A at time 100 and B with no comments,
                                    // timeB is null, the result is -1 and A goes first whether
                                    // descending or not.
                                    when {
                                        timeA == null && timeB == null -> 0
                                        timeA == null -> 1
                                        timeB == null -> -1
                                        // Swapping the operands reverses the order: with times 100
                                        // and 200, descending gives 200 then 100, while the else
                                        // branch gives 100 then 200.
                                        isCommentDescending -> timeB.compareTo(timeA)
                                        else -> timeA.compareTo(timeB)
                                    }
                                }
                            } else {
                                // sortedBy and sortedByDescending are stable, so follow-ups with
                                // equal followDate keep their list order. The same holds for ties
                                // in the comment sort above.
                                if (isFollowUpDescending) {
                                    // Mode 0 ignores comments completely and orders only by
                                    // followDate, with the newest date first when descending.
                                    followUps.sortedByDescending { it.followDate }
                                } else {
                                    followUps.sortedBy { it.followDate }
                                }
                            }
                        }
                // The index is used only to decide whether a spacer follows the card.
                sortedFollowUps.forEachIndexed { index, followUp ->
                    Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape =
                                    androidx.compose.foundation.shape.RoundedCornerShape(
                                            8.dp),
                            colors =
                                    CardDefaults.cardColors(
                                            containerColor = androidx.compose.ui.graphics.Color.White),
                            elevation =
                                    CardDefaults.cardElevation(
                                            defaultElevation = 1.dp)) {
                        // FollowUpItem receives the MutableState and map objects rather than their
                        // values, so edits made inside a card update the state this screen and its
                        // caller share.
                        FollowUpItem(
                                followUp = followUp,
                                editingFollowUpContent = editingFollowUpContent,
                                viewModel = viewModel,
                                editingFollowUpId = editingFollowUpIdState,
                                hasTextFieldFocus = hasTextFieldFocusState,
                                originalFollowUpContent =
                                        originalFollowUpContent,
                                showFollowUpActionMenu = showFollowUpActionMenuState,
                                commentRefreshCounter = commentRefreshCounterState,
                                editingCommentContent =
                                        editingCommentContent,
                                editingCommentId = editingCommentIdState,
                                originalCommentContent =
                                        originalCommentContent,
                                commentContent = commentContentState,
                                editingComment = editingCommentState)
                    }
                    // Adds a gap only between cards and not after the last one; with three
                    // follow-ups, spacers follow indices 0 and 1.
                    if (index < sortedFollowUps.size - 1) {
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
            }
        }
    }
