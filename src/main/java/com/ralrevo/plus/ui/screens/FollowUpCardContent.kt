/*
 * Renders one follow-up entry inside a column: its text, its follow date, an optional reminder
 * line, and the comments attached to it. All editing state is hoisted to the caller and passed in
 * as maps and mutable holders. Double-clicking a text seeds its draft and original values, then
 * sets the editing id, which swaps the text for a BasicTextField. Each change to the draft
 * relaunches an auto-save effect, and a disposable effect wraps the field's lifetime.
 * Long-pressing publishes the item to caller-owned state for an action menu. Comments are reloaded
 * and sorted whenever the follow-up id or the shared refresh counter changes.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import com.ralrevo.plus.viewmodel.NoteViewModel

/** 跟进卡片的内容：跟进正文、日期、提醒信息与批注列表 */
@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.FollowUpItem(
    followUp: NoteFollowUp,
    editingFollowUpContent: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    viewModel: NoteViewModel,
    editingFollowUpId: androidx.compose.runtime.MutableState<Int?>,
    hasTextFieldFocus: androidx.compose.runtime.MutableState<Boolean>,
    originalFollowUpContent: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    showFollowUpActionMenu: androidx.compose.runtime.MutableState<NoteFollowUp?>,
    commentRefreshCounter: androidx.compose.runtime.MutableState<Int>,
    editingCommentContent: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    editingCommentId: androidx.compose.runtime.MutableState<Int?>,
    originalCommentContent: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, String>,
    commentContent: androidx.compose.runtime.MutableState<String>,
    editingComment: androidx.compose.runtime.MutableState<Pair<NoteFollowUp, NoteFollowUpComment>?>
) {
        // The outer 12dp padding frames both the follow-up block and the comment list below it.
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth()) {
                // Weight 1f gives this column all the width the row has left.
                Column(modifier = Modifier.weight(1f)) {
                    // 跟进内容（双击编辑，长按弹操作菜单）
                    if (editingFollowUpId.value == followUp.id) {
                        // The value falls back to the stored content when the draft map has no
                        // entry for this id, so the field never shows empty only because the map
                        // was not seeded.
                        BasicTextField(
                            value = editingFollowUpContent[followUp.id] ?: followUp.content,
                            onValueChange = { editingFollowUpContent[followUp.id] = it },
                            modifier = Modifier.fillMaxWidth().onFocusChanged { hasTextFieldFocus.value = it.isFocused },
                            textStyle = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF333333)),
                            maxLines = Int.MAX_VALUE,
                            decorationBox = { innerTextField -> innerTextField() }
                        )
                        // The effect is keyed on the current draft text. Each edit cancels the
                        // pending run and starts a new one with both maps and the view model, so
                        // only the latest text reaches autoSaveFollowUpContent.
                        LaunchedEffect(editingFollowUpContent[followUp.id]) {
                            autoSaveFollowUpContent(followUp, editingFollowUpContent, originalFollowUpContent, viewModel)
                        }
                        // Keyed on Unit, the effect is set up once when the field enters
                        // composition. The value FollowUpEditDisposable returns acts as its
                        // disposal handler, which runs when the editing id moves to another item
                        // or this item leaves composition.
                        DisposableEffect(Unit) {
                            FollowUpEditDisposable(editingFollowUpContent, followUp, originalFollowUpContent, viewModel, editingFollowUpId)
                        }
                    } else {
                        // Remembered per follow-up object, so a changed follow-up yields a fresh
                        // lambda and the menu never receives a stale instance.
                        val onLongClickFu = remember(followUp) { { showFollowUpActionMenu.value = followUp } }
                        // Both maps are filled before the editing id changes. The edit field's
                        // first composition then reads the seeded draft, and the auto-save starts
                        // with matching original and draft values.
                        val onClickFu = remember(followUp) {
                            {
                                editingFollowUpContent[followUp.id] = followUp.content
                                originalFollowUpContent[followUp.id] = followUp.content
                                editingFollowUpId.value = followUp.id
                            }
                        }
                        // onClick is an empty lambda: a single tap does nothing, and only the
                        // double tap and long press act.
                        Text(
                            text = followUp.content,
                            color = Color(0xFF333333),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.combinedClickable(
                                onClick = { },
                                onLongClick = onLongClickFu,
                                onDoubleClick = onClickFu
                            )
                        )
                    }

                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = formatDateTime(followUp.followDate),
                        color = Color(0xFF999999),
                        style = MaterialTheme.typography.bodySmall
                    )

                    // 提醒信息（非循环提醒已提醒后不再显示）
                    if (followUp.isActiveReminder && followUp.reminderDate != null && (followUp.reminderType > 1 || !followUp.isReminded)) {
                        // Shown only when the reminder is active and has a date, and is either
                        // repeating (reminderType above 1) or not yet fired. For example, type 1
                        // with isReminded true is hidden, while type 2 with isReminded true still
                        // shows.
                        Spacer(modifier = Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.Notifications,
                                contentDescription = "提醒",
                                modifier = Modifier.size(12.dp),
                                tint = Color(0xFF2196F3)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            // The whole follow-up is passed so the formatter can combine the date
                            // with the reminder type.
                            Text(
                                text = formatReminderTime(followUp),
                                color = Color(0xFF2196F3),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }

            // 批注内联（局部编辑：仅当前点击批注可编辑）
            val commentsState = remember(followUp.id, commentRefreshCounter.value) {
                // Because the refresh counter is a key, bumping it discards the old list and
                // starts again from empty. The comment section stays hidden until the reload fills
                // it.
                mutableStateOf<List<NoteFollowUpComment>>(emptyList())
            }
            // Delegating to the remembered holder lets the loader write into the same state object
            // this composable reads.
            var comments by commentsState

            // The comments are ordered newest first by createdAt.
            LaunchedEffect(followUp.id, commentRefreshCounter.value) {
                // The loader receives the state holder itself. The sort runs only after the loader
                // returns and reorders whatever the loader stored there.
                loadFollowUpComments(commentsState, followUp)
                comments = comments.sortedByDescending { it.createdAt }
            }

            // The labelled separator and the list appear only when at least one comment has
            // loaded.
            if (comments.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Two dividers of equal weight split the leftover width evenly, which centres
                    // the label between them.
                    Divider(modifier = Modifier.weight(1f), thickness = 1.dp, color = Color(0xFFEEEEEE))
                    Text(
                        text = " 批注 ",
                        color = Color(0xFF999999),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Divider(modifier = Modifier.weight(1f), thickness = 1.dp, color = Color(0xFFEEEEEE))
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Each comment is drawn with its own accent bar, its text or edit field, and its
                // creation time.
                comments.forEach { comment ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // A 3dp by 20dp blue bar is pinned to the top, so it stays beside the
                        // first line when the comment wraps.
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .height(20.dp)
                                .background(Color(0xFF2196F3))
                                .align(Alignment.Top)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // 批注内容（双击编辑，长按弹操作菜单）
                            if (editingCommentId.value == comment.id) {
                                // Same draft fallback as the follow-up field: the stored comment
                                // text shows when the draft map has no entry.
                                BasicTextField(
                                    value = editingCommentContent[comment.id] ?: comment.content,
                                    onValueChange = { editingCommentContent[comment.id] = it },
                                    modifier = Modifier.fillMaxWidth().onFocusChanged { hasTextFieldFocus.value = it.isFocused },
                                    textStyle = MaterialTheme.typography.bodySmall.copy(color = Color(0xFF666666)),
                                    maxLines = Int.MAX_VALUE,
                                    decorationBox = { innerTextField -> innerTextField() }
                                )
                                // Keyed on this comment's draft, so each keystroke restarts the
                                // auto-save. The parent follow-up is passed in place of the view
                                // model.
                                LaunchedEffect(editingCommentContent[comment.id]) {
                                    autoSaveCommentContent(
                                        comment, editingCommentContent, originalCommentContent, followUp
                                    )
                                }
                                // Set up once per entry into editing; the result of
                                // CommentEditDisposable becomes the disposal handler, run when
                                // editing ends.
                                DisposableEffect(Unit) {
                                    CommentEditDisposable(
                                        editingCommentContent, comment, originalCommentContent, followUp
                                    )
                                }
                            } else {
                                // Long press copies the text into commentContent and publishes the
                                // follow-up and comment pair to editingComment, which the caller
                                // reads to open its menu.
                                val onLongClickComment = remember(comment, followUp) {
                                    {
                                        commentContent.value = comment.content
                                        editingComment.value = Pair(followUp, comment)
                                    }
                                }
                                // Draft and original are seeded before editingCommentId changes,
                                // matching the follow-up flow, so only the comment that was
                                // double-clicked becomes editable.
                                val onDoubleClickComment = remember(comment) {
                                    {
                                        editingCommentContent[comment.id] = comment.content
                                        originalCommentContent[comment.id] = comment.content
                                        editingCommentId.value = comment.id
                                    }
                                }
                                Text(
                                    text = comment.content,
                                    color = Color(0xFF666666),
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.combinedClickable(
                                        onClick = { },
                                        onLongClick = onLongClickComment,
                                        onDoubleClick = onDoubleClickComment
                                    )
                                )
                            }
                            // The timestamp sits under both the read-only and the editing view.
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = formatDateTime(comment.createdAt),
                                color = Color(0xFF999999),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // Separators go only between entries: with one comment none are drawn, and
                    // with three comments two are drawn.
                    if (comment != comments.last()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Divider(thickness = 0.5.dp, color = Color(0xFFF0F0F0))
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
            }
        }
}
