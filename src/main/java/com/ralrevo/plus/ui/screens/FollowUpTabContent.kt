/*
 * Renders one contact's follow-up tab by collecting that contact's follow-ups from
 * FollowUpViewModel, sorting them in a togglable date order and showing them in a lazy list, or a
 * placeholder text when the list is empty. Each dialog is driven by a remembered MutableState: a
 * non-null FollowUp, or a follow-up and comment pair, both opens the dialog and names its target,
 * and resetting it to null or false closes it. The add and edit forms share FollowUpFormContent
 * but keep separate state sets, and in each form confirming the date picker leads straight into a
 * time picker. LaunchedEffect blocks keyed on dialog targets and text values restore and save
 * drafts in two SharedPreferences files. Every comment save or delete increments a counter that is
 * handed to each list item.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpComment
import com.ralrevo.plus.utils.ActivationManager
import com.ralrevo.plus.utils.ContactFollowUpCommentHelper
import com.ralrevo.plus.utils.ReminderPrefs
import com.ralrevo.plus.viewmodel.FollowUpViewModel
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * 联系人详情页的跟进标签（Tab1）：按跟进时间正序/倒序列出跟进记录及其批注，长按记录可取消/重新激活提醒、
 * 追加批注、修改、复制、删除；添加与修改对话框带提醒设置（类型 0-5）和草稿。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowUpTabContent(contactId: Int, systemContactId: String?) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // The factory receives the context; viewModel() returns the instance already held by the
    // current ViewModelStoreOwner, so recomposition does not create a new one.
    val viewModel: FollowUpViewModel = viewModel(factory = FollowUpViewModel.Factory(context))
    // The no-argument collectAsState overload exists only for StateFlow, so the first frame shows
    // that flow's current value with no separate initial list.
    val followUps by viewModel.getFollowUpsByContact(contactId).collectAsState()
    // Follow-up text drafts and comment drafts live in two separate preference files; remember
    // keeps each lookup to one call for the life of this composition.
    val followUpDraftPrefs = remember { context.getSharedPreferences("contact_followup_draft_prefs", Context.MODE_PRIVATE) }
    val commentDraftPrefs = remember { context.getSharedPreferences("contact_comment_draft_prefs", Context.MODE_PRIVATE) }

    // true selects FollowUpDateDescComparator and false selects FollowUpDateAscComparator when the
    // list is sorted below.
    val isDescending = remember { mutableStateOf(true) }
    // Holds the follow-up whose long-press menu is open; null hides the menu.
    val showLongPressMenu = remember { mutableStateOf<FollowUp?>(null) }
    val showDeleteDialog = remember { mutableStateOf<FollowUp?>(null) }
    // Incremented after each comment add, update or delete, and passed into every list item.
    val commentRefreshCounter = remember { mutableStateOf(0) }
    val showAddCommentDialog = remember { mutableStateOf<FollowUp?>(null) }
    val commentContent = remember { mutableStateOf("") }
    val editingCommentContent = remember { mutableStateOf("") }
    // The pair carries both the follow-up and the comment because the comment draft key is built
    // from both ids.
    val showCommentActionDialog = remember { mutableStateOf<Pair<FollowUp, FollowUpComment>?>(null) }

    // 添加对话框的状态
    val showAddDialog = remember { mutableStateOf(false) }
    val followUpContent = remember { mutableStateOf("") }
    val reminderType = remember { mutableStateOf(0) }
    val reminderDateTime = remember { mutableStateOf<LocalDateTime?>(null) }
    // Seeds the add date picker's initial day and supplies the time of day that is joined to the
    // chosen date.
    val tempReminderDateTime = remember { mutableStateOf(LocalDateTime.now()) }
    val showDatePicker = remember { mutableStateOf(false) }
    val showTimePicker = remember { mutableStateOf(false) }
    val reminderInterval = remember { mutableStateOf("") }
    val reminderIntervalUnit = remember { mutableStateOf("分钟") }
    val selectedWeekDays = remember { mutableStateOf<Set<Int>>(setOf(1)) }
    // Read from ReminderPrefs once, on first composition; later changes to that preference do not
    // reach this holder until the composable leaves and re-enters composition.
    val reminderTime = remember { mutableStateOf(ReminderPrefs.getFollowUpDefaultTime(context)) }
    val selectedMonthDays = remember { mutableStateOf<Set<Int>>(setOf(1)) }
    val selectedYearStartYear = remember { mutableStateOf<Int?>(null) }
    val selectedYearMonth = remember { mutableStateOf(1) }
    val selectedYearDay = remember { mutableStateOf(1) }
    val selectedWeekDay = remember { mutableStateOf(1) }
    val selectedMonthDay = remember { mutableStateOf(1) }

    // 修改对话框的状态
    val showEditDialog = remember { mutableStateOf<FollowUp?>(null) }
    val editContent = remember { mutableStateOf("") }
    val editReminderType = remember { mutableStateOf(0) }
    val editReminderDateTime = remember { mutableStateOf<LocalDateTime?>(null) }
    val editTempDateTime = remember { mutableStateOf(LocalDateTime.now()) }
    val editReminderInterval = remember { mutableStateOf("") }
    val editReminderIntervalUnit = remember { mutableStateOf("分钟") }
    val editSelectedWeekDays = remember { mutableStateOf<Set<Int>>(setOf(1)) }
    val editSelectedMonthDays = remember { mutableStateOf<Set<Int>>(setOf(1)) }
    val editSelectedYearMonth = remember { mutableStateOf(1) }
    val editSelectedYearDay = remember { mutableStateOf(1) }
    val editSelectedYearStartYear = remember { mutableStateOf<Int?>(null) }
    // Stored as an "HH:mm"-style string that the effect keyed on showEditTimePicker splits on ':'.
    val editReminderTime = remember { mutableStateOf("09:00") }
    val showEditDatePicker = remember { mutableStateOf(false) }
    val showEditTimePicker = remember { mutableStateOf(false) }
    // Holds the day picked in the edit date picker until the edit time picker confirms or
    // dismisses.
    val editSelectedDate = remember { mutableStateOf<LocalDate?>(null) }
    // These two holders back the edit time picker and are reloaded from editReminderTime each time
    // that picker opens.
    val selectedHour = remember { mutableStateOf(9) }
    val selectedMinute = remember { mutableStateOf(0) }

    // 草稿：打开时恢复，输入时保存
    LaunchedEffect(showAddDialog.value) {
        // A LaunchedEffect restarts whenever its key changes, so this runs on both opening and
        // closing the add dialog; the draft is scoped to contactId.
        ContactDetailScreenFollowUpDraft(followUpDraftPrefs, contactId, showAddDialog, followUpContent).run()
    }
    // Keyed on the text itself, so each keystroke cancels the previous run and starts a new save
    // with the latest content.
    LaunchedEffect(followUpContent.value) {
        SaveFollowUpAddDraft(followUpDraftPrefs, contactId, showAddDialog, followUpContent)()
    }
    LaunchedEffect(showEditDialog.value) {
        // Reruns whenever the edit target changes, including when it becomes null on close.
        loadFollowUpDraft(followUpDraftPrefs, showEditDialog, editContent)
    }
    LaunchedEffect(editContent.value) {
        // The key includes the follow-up id, so edit drafts for different records never overwrite
        // each other; nothing is written while no edit dialog is open.
        showEditDialog.value?.let {
            followUpDraftPrefs.edit().putString("contact_followup_edit_draft_${it.id}", editContent.value).apply()
        }
    }
    LaunchedEffect(showAddCommentDialog.value) {
        showAddCommentDialog.value?.let {
            // A new-comment draft is stored per follow-up under a key ending in "_new"; a missing
            // or null value becomes an empty string.
            commentContent.value = commentDraftPrefs.getString("contact_comment_draft_${it.id}_new", "") ?: ""
        }
    }
    LaunchedEffect(commentContent.value) {
        saveNewCommentDraft(commentDraftPrefs, showAddCommentDialog, commentContent)
    }
    LaunchedEffect(showCommentActionDialog.value) {
        // For follow-up 7 and comment 3 the key is "contact_comment_draft_7_3"; without a saved
        // draft the field falls back to the comment's stored content.
        showCommentActionDialog.value?.let { (followUp, comment) ->
            editingCommentContent.value =
                commentDraftPrefs.getString("contact_comment_draft_${followUp.id}_${comment.id}", null) ?: comment.content
        }
    }
    LaunchedEffect(editingCommentContent.value) {
        saveEditedCommentDraft(commentDraftPrefs, showCommentActionDialog, editingCommentContent)
    }
    // Runs only when the picker opens. For "14:30" this yields hour 14 and minute 30, a
    // non-numeric hour becomes 9, and a string with no ':' gives minute 0; parts[0] always exists
    // because split returns at least one element.
    LaunchedEffect(showEditTimePicker.value) {
        if (showEditTimePicker.value) {
            val parts = editReminderTime.value.split(":")
            selectedHour.value = parts[0].toIntOrNull() ?: 9
            selectedMinute.value = parts.getOrNull(1)?.toIntOrNull() ?: 0
        }
    }

    // The top bar with the sort toggle and add button sits above a list region that fills the
    // remaining height.
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Flipping the flag invalidates the remembered sort below, because the flag is one of
            // its keys.
            TextButton(onClick = { isDescending.value = !isDescending.value }) {
                FollowUpSortIcon(isDescending)
            }
            // While ActivationManager reports read-only mode, the add dialog never opens and only
            // a long Toast is shown.
            Button(onClick = {
                if (ActivationManager.isReadOnlyMode) {
                    Toast.makeText(context, "试用期已结束，请激活后再添加跟进记录", Toast.LENGTH_LONG).show()
                } else {
                    showAddDialog.value = true
                }
            }) {
                Text("添加跟进记录")
            }
        }
        // Re-sorts only when the collected list or the direction changes; sortedWith returns a new
        // list and leaves the collected one untouched.
        val sortedFollowUps = remember(followUps, isDescending.value) {
            followUps.sortedWith(if (isDescending.value) FollowUpDateDescComparator<FollowUp>() else FollowUpDateAscComparator<FollowUp>())
        }
        if (sortedFollowUps.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无跟进记录", color = Color(0xFF999999))
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are addressed by index into sortedFollowUps; the key helper is given an id
                // selector, so item identity follows the record rather than its position when the
                // order flips.
                items(
                    count = sortedFollowUps.size,
                    key = FollowUpItemKey({ it.id }, sortedFollowUps),
                    contentType = FollowUpItemContentType({ null }, sortedFollowUps)
                ) { index ->
                    FollowUpItemContent(
                        this, index, sortedFollowUps, showLongPressMenu,
                        commentRefreshCounter, editingCommentContent, showCommentActionDialog
                    )
                }
            }
        }
    }

    // The confirm slot calls FollowUpTabContentButton and immediately invokes the composable it
    // returns, handing it every add-form holder together with showAddDialog.
    if (showAddDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddDialog.value = false },
            title = { Text("添加跟进记录") },
            text = {
                FollowUpFormContent(
                    followUpContent, reminderType, reminderDateTime, tempReminderDateTime, showDatePicker,
                    reminderInterval, reminderIntervalUnit, selectedWeekDays, showTimePicker, reminderTime,
                    selectedMonthDays, selectedYearStartYear, selectedYearMonth, selectedYearDay
                )
            },
            confirmButton = {
                FollowUpTabContentButton(
                    context, contactId, systemContactId, viewModel, followUpDraftPrefs, reminderType,
                    reminderInterval, followUpContent, reminderDateTime, reminderIntervalUnit, selectedWeekDays,
                    reminderTime, selectedMonthDays, selectedYearStartYear, selectedYearMonth, selectedYearDay,
                    selectedWeekDay, selectedMonthDay, showAddDialog
                )()
            },
            dismissButton = { FollowUpTabContentDismissButton(showAddDialog)() }
        )
    }

    // 添加对话框：选日期后接着选时间
    if (showDatePicker.value) {
        // The Material date picker works in UTC epoch millis, so the chosen day is converted at
        // UTC midnight rather than local midnight; this keeps the highlighted day from shifting
        // across time zones.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = tempReminderDateTime.value.toLocalDate().atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let { millis ->
                        reminderDateTime.value = LocalDateTime.of(
                            Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate(),
                            tempReminderDateTime.value.toLocalTime()
                        )
                        // Closing the date dialog and then opening the time dialog chains the two
                        // pickers in a single tap.
                        showDatePicker.value = false
                        showTimePicker.value = true
                    }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("取消") } }
        ) {
            FollowUpDatePicker(datePickerState)
        }
    }
    if (showTimePicker.value) {
        // When no reminder date is set, the picker falls back to reminderTime, so "08:15" starts
        // at 8 and 15; an unparsable value gives 9 and 0.
        val timePickerState = rememberTimePickerState(
            initialHour = reminderDateTime.value?.hour ?: reminderTime.value.split(":")[0].toIntOrNull() ?: 9,
            initialMinute = reminderDateTime.value?.minute ?: reminderTime.value.split(":").getOrNull(1)?.toIntOrNull() ?: 0,
            is24Hour = true
        )
        AlertDialog(
            onDismissRequest = { showTimePicker.value = false },
            text = { FollowUpAddTimePicker(timePickerState) },
            confirmButton = { FollowUpAddTimeConfirmButton(timePickerState, reminderDateTime, reminderTime, showTimePicker) },
            dismissButton = { FollowUpAddTimeDismissButton(showTimePicker) }
        )
    }

    // The menu receives all the edit-form holders and showEditDialog, so any prefilling of the
    // edit form happens inside FollowUpActionsContent and not in this composable.
    showLongPressMenu.value?.let { followUp ->
        AlertDialog(
            onDismissRequest = { showLongPressMenu.value = null },
            title = { Text("选择操作") },
            text = {
                FollowUpActionsContent(
                    followUp, viewModel, clipboardManager, context, showLongPressMenu, showAddCommentDialog,
                    showEditDialog, editReminderDateTime, editReminderType, editReminderInterval,
                    editReminderIntervalUnit, editSelectedWeekDays, editSelectedMonthDays, editSelectedYearMonth,
                    editSelectedYearDay, editSelectedYearStartYear, editReminderTime, showDeleteDialog
                )
            },
            confirmButton = { TextButton(onClick = { showLongPressMenu.value = null }) { Text("取消") } }
        )
    }

    // Unlike the add dialog, the composable returned by FollowUpEditButtonContent is passed
    // straight in as the confirm slot rather than invoked inside a lambda.
    showEditDialog.value?.let { followUp ->
        AlertDialog(
            onDismissRequest = { showEditDialog.value = null },
            title = { Text("修改跟进记录") },
            text = {
                FollowUpFormContent(
                    editContent, editReminderType, editReminderDateTime, editTempDateTime, showEditDatePicker,
                    editReminderInterval, editReminderIntervalUnit, editSelectedWeekDays, showEditTimePicker,
                    editReminderTime, editSelectedMonthDays, editSelectedYearStartYear, editSelectedYearMonth,
                    editSelectedYearDay
                )
            },
            confirmButton = FollowUpEditButtonContent(
                context, followUp, viewModel, followUpDraftPrefs, editReminderType, editReminderInterval,
                editContent, editReminderDateTime, editReminderIntervalUnit, editSelectedWeekDays, editReminderTime,
                editSelectedMonthDays, editSelectedYearStartYear, editSelectedYearMonth, editSelectedYearDay,
                showEditDialog
            ),
            dismissButton = { TextButton(onClick = { showEditDialog.value = null }) { Text("取消") } }
        )
    }
    // 修改对话框：选日期后接着选时间
    if (showEditDatePicker.value) {
        // The edit date picker is seeded the same UTC way, and its confirm button receives both
        // the date and time flags so it can pass control on to the time step.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = editTempDateTime.value.toLocalDate().atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { showEditDatePicker.value = false },
            confirmButton = { FollowUpEditDateConfirmButton(datePickerState, editSelectedDate, showEditDatePicker, showEditTimePicker) },
            dismissButton = { FollowUpEditDateDismissButton(showEditDatePicker) }
        ) {
            FollowUpDatePicker(datePickerState)
        }
    }
    // The picker shows selectedHour and selectedMinute, which were loaded from editReminderTime
    // when this flag turned true; the dismiss button also receives editSelectedDate.
    if (showEditTimePicker.value) {
        AlertDialog(
            onDismissRequest = { showEditTimePicker.value = false },
            text = { FollowUpTimePickerContent(selectedHour, selectedMinute) },
            confirmButton = {
                FollowUpEditTimeConfirmButton(selectedHour, selectedMinute, editReminderTime, editSelectedDate, editReminderDateTime, showEditTimePicker)
            },
            dismissButton = { FollowUpEditTimeDismissButton(showEditTimePicker, editSelectedDate) }
        )
    }

    // The target follow-up is captured from the state holder at the moment the dialog composes and
    // is passed to the delete button with the holder that closes it.
    showDeleteDialog.value?.let { followUp ->
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = null },
            title = { Text("删除跟进记录") },
            text = { Text("确定要删除这条跟进记录吗？") },
            confirmButton = { FollowUpDeleteButtonContent(viewModel, followUp, showDeleteDialog) },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = null }) { Text("取消") } }
        )
    }

    // 追加批注
    showAddCommentDialog.value?.let { followUp ->
        AlertDialog(
            onDismissRequest = { showAddCommentDialog.value = null },
            title = { Text("追加") },
            text = {
                OutlinedTextField(
                    value = commentContent.value,
                    onValueChange = { commentContent.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("批注内容") },
                    maxLines = 5
                )
            },
            confirmButton = {
                Button(onClick = {
                    ContactFollowUpCommentHelper.addComment(followUp, commentContent.value.trim())
                    commentDraftPrefs.edit().remove("contact_comment_draft_${followUp.id}_new").apply()
                    showAddCommentDialog.value = null
                    commentContent.value = ""
                    commentRefreshCounter.value++
                }, enabled = commentContent.value.isNotBlank()) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showAddCommentDialog.value = null }) { Text("取消") } }
        )
    }

    // 批注操作：修改或删除
    showCommentActionDialog.value?.let { (followUp, comment) ->
        val closeComment = {
            commentDraftPrefs.edit().remove("contact_comment_draft_${followUp.id}_${comment.id}").apply()
            showCommentActionDialog.value = null
            commentRefreshCounter.value++
        }
        // Saving trims the text and is disabled while the field is blank; the shared closeComment
        // helper then removes this comment's draft, closes the dialog and increments the refresh
        // counter.
        AlertDialog(
            onDismissRequest = { showCommentActionDialog.value = null },
            title = { Text("批注") },
            text = {
                OutlinedTextField(
                    value = editingCommentContent.value,
                    onValueChange = { editingCommentContent.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 5
                )
            },
            confirmButton = {
                Button(onClick = {
                    ContactFollowUpCommentHelper.updateComment(comment.id, editingCommentContent.value.trim())
                    closeComment()
                }, enabled = editingCommentContent.value.isNotBlank()) { Text("保存") }
            },
            dismissButton = {
                Row {
                    // A delete follows the same cleanup as a save, so no stale draft remains for
                    // the removed comment.
                    TextButton(onClick = {
                        ContactFollowUpCommentHelper.deleteComment(comment.id)
                        closeComment()
                    }) { Text("删除", color = Color(0xFFF44336)) }
                    // Cancel only clears the dialog target and keeps the saved draft, so reopening
                    // the same comment restores the unsaved text.
                    TextButton(onClick = { showCommentActionDialog.value = null }) { Text("取消") }
                }
            }
        )
    }
}
