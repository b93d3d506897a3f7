/*
 * Shows the detail screen of one note: a spinner until data is loaded, a not-found view, or a
 * Scaffold with a top bar, the list content and the dialogs that act on the note, its follow-ups
 * and their comments. NoteDetailScreen finds the note by id in the shared NoteViewModel and then
 * creates all screen state. It passes MutableState holders to the top bar, the list and the dialog
 * helpers, and changing those holders opens dialogs or triggers reloads. Reminders, follow-ups and
 * contacts stream from the view model into local state. Comments go through FollowUpCommentHelper,
 * and the list is told to reread them by incrementing commentRefreshCounter. formatReminderTime
 * turns a follow-up's stored schedule fields into a short Chinese label.
 */
package com.ralrevo.plus.ui.screens

import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteContactEntity
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import com.ralrevo.plus.data.model.NoteReminder
import com.ralrevo.plus.utils.FollowUpCommentHelper
import com.ralrevo.plus.viewmodel.ContactViewModel
import com.ralrevo.plus.viewmodel.NoteViewModel
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Canvas 圆环感叹号图标
@Composable
private fun ExclamationCircleIcon(
    color: Color,
    modifier: Modifier = Modifier
) {
    // Draws into a 20 dp square, and every length below is a fraction of its smaller side, so the
    // glyph scales with that size; at 20 dp the stroke is 2.4 dp.
    Canvas(modifier = modifier.size(20.dp)) {
        // The ring's radius is half the side minus half the stroke, so the stroke's outer edge
        // touches the bounds instead of being clipped: at 20 dp, 10 − 1.2 = 8.8 dp.
        val strokeWidth = size.minDimension * 0.12f

        // 绘制外圆环
        drawCircle(
            color = color,
            radius = size.minDimension / 2 - strokeWidth / 2,
            style = Stroke(width = strokeWidth)
        )

        // 绘制内部感叹号
        val innerCenterX = size.width / 2
        // The dot's radius is 0.55 of the stroke, about 1.3 dp at 20 dp, so its diameter is close
        // to the bar's thickness. The bar runs from 26% to 56% of the height and the dot sits at
        // 74%, which leaves a visible gap.
        val innerRadius = strokeWidth * 0.55f

        // 感叹号上部竖线
        drawLine(
            color = color,
            start = Offset(innerCenterX, size.height * 0.26f),
            end = Offset(innerCenterX, size.height * 0.56f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )

        // 感叹号下部圆点
        drawCircle(
            color = color,
            radius = innerRadius,
            center = Offset(innerCenterX, size.height * 0.74f)
        )
    }
}

/**
 * Puts the label at the left in the lighter grey and lets SpaceBetween push the value to the right
 * edge; used for the two timestamp rows of the note info dialog.
 */
@Composable
private fun TimeInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium, color = Color(0xFF999999))
        Text(text = value, style = MaterialTheme.typography.bodyMedium, color = Color(0xFF666666))
    }
}

/**
 * Builds the reminder label by branching on reminderType 1 to 5. Any other type, and any branch
 * whose required field is null, returns the generic '已设置提醒'. Reads only the follow-up and the
 * system time zone.
 */
fun formatReminderTime(followUp: NoteFollowUp): String {
    return when (followUp.reminderType) {
        1 -> {
            // Type 1 is a single moment: the stored epoch milliseconds are converted in the
            // device's current zone and shown as month-day hour:minute, so the same value reads
            // differently after a zone change.
            val reminderDate = followUp.reminderDate ?: return "已设置提醒"
            val dateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(reminderDate),
                ZoneId.systemDefault()
            )
            "提醒: ${dateTime.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))}"
        }
        // Type 2 is a repeating interval. A non-negative value is milliseconds labelled by its
        // size, and a negative value is a count labelled by its unit string.
        2 -> {
            val interval = followUp.reminderInterval ?: return "已设置提醒"
            val unit = followUp.reminderIntervalUnit
            if (interval < 0) {
                // 负数表示月或年
                val monthOrYearCount = Math.abs(interval).toInt()
                val unitStr = if (unit == "月") "${monthOrYearCount}个月" else if (unit == "年") "${monthOrYearCount / 2}年" else "${monthOrYearCount}${unit ?: ""}"
                "每${unitStr}提醒"
            } else {
                // For non-negative intervals the stored unit matters only when it is '周'.
                // Otherwise the largest whole unit that fits is chosen and the remainder is
                // dropped, e.g. 5,400,000 ms (90 minutes) / 3,600,000 = 1 gives '每1小时提醒'.
                val unitStr = when {
                    unit == "周" -> {
                        // Integer division splits weeks from the leftover days: 9 days =
                        // 777,600,000 ms gives 1 and 2, so '1周2天'; exactly 14 days gives '2周'; 3
                        // days gives '3天'. Under one day both are 0, and the first branch gives
                        // '0周'.
                        val weeks = interval / (7 * 24 * 60 * 60 * 1000L)
                        val days = (interval % (7 * 24 * 60 * 60 * 1000L)) / (24 * 60 * 60 * 1000L)
                        if (days == 0L) "${weeks}周"
                        else if (weeks == 0L) "${days}天"
                        else "${weeks}周${days}天"
                    }
                    interval >= 24 * 60 * 60 * 1000 -> "${interval / (24 * 60 * 60 * 1000)}天"
                    interval >= 60 * 60 * 1000 -> "${interval / (60 * 60 * 1000)}小时"
                    // Anything under one minute, including 0, falls through to the raw millisecond
                    // count.
                    interval >= 60 * 1000 -> "${interval / (60 * 1000)}分钟"
                    else -> "${interval}毫秒"
                }
                "每${unitStr}提醒"
            }
        }
        3 -> {
            // Type 3 stores weekdays as a comma list. toIntOrNull drops entries that are not
            // integers, and numbers outside 1..7 map to empty names that the filter removes, so
            // '1,x,3,9' yields '周一、周三'.
            val weekDays = followUp.reminderWeekDays?.split(",")?.mapNotNull { it.toIntOrNull() } ?: emptyList()
            val timeStr = followUp.reminderTime ?: ""
            val dayNames = weekDays.map { day ->
                when (day) {
                    1 -> "周一"
                    2 -> "周二"
                    3 -> "周三"
                    4 -> "周四"
                    5 -> "周五"
                    6 -> "周六"
                    7 -> "周日"
                    else -> ""
                }
            }.filter { it.isNotEmpty() }
            // The trailing space separates the days from the time only when some day survived;
            // with none, the label is '每周' followed directly by the time.
            val daysStr = if (dayNames.isNotEmpty()) dayNames.joinToString("、") + " " else ""
            "每周$daysStr${timeStr}提醒"
        }
        4 -> {
            // Type 4 keeps every parsed number without a range check, so '1,15' shows as '1号、15号';
            // an empty list still leaves the space before the time.
            val monthDays = followUp.reminderMonthDays?.split(",")?.mapNotNull { it.toIntOrNull() } ?: emptyList()
            val timeStr = followUp.reminderTime ?: ""
            val daysStr = monthDays.joinToString("、") { "${it}号" }
            "每月${daysStr} ${timeStr}提醒"
        }
        5 -> {
            // Type 5 needs both month and day, and returns the generic label if either is null; a
            // missing time only leaves the time blank.
            val yearMonth = followUp.reminderYearMonth ?: return "已设置提醒"
            val yearDay = followUp.reminderYearDay ?: return "已设置提醒"
            val timeStr = followUp.reminderTime ?: ""
            "每年${yearMonth}月${yearDay}日 ${timeStr}提醒"
        }
        else -> "已设置提醒"
    }
}

/**
 * Title slot of the detail top bar: the note title opens the time info dialog, and the bell (or the
 * warning ring while the note has reminders) opens the reminder dialog.
 */
@Composable
internal fun NoteTitleContent(
    currentNote: Note,
    showTimeInfoDialog: MutableState<Boolean>,
    showReminderDialog: MutableState<Boolean>,
    reminders: MutableState<List<NoteReminder>>
) {
    // weight(1f, fill = false) lets a long title shrink and end in an ellipsis so the icon stays
    // visible, without stretching a short title across the row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = currentNote.title,
            fontSize = 20.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f, fill = false)
                .clickable { showTimeInfoDialog.value = true }
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The whole icon box is the tap target. It only raises showReminderDialog, which
        // NoteDetailScreen turns into one call to onShowReminderDialog.
        Box(modifier = Modifier.clickable { showReminderDialog.value = true }) {
            // The list is the one NoteDetailScreen fills from getRemindersByNoteId, so the amber
            // ring appears whenever any reminder row exists for the note.
            if (reminders.value.isNotEmpty()) {
                ExclamationCircleIcon(color = Color(0xFFF9A825))
            } else {
                Icon(imageVector = Icons.Default.Notifications, contentDescription = "提醒", modifier = Modifier.size(20.dp))
            }
        }
    }
}

/**
 * Screen for one note id. All state is created after the two early returns, so the spinner and
 * not-found views create no view model, effects or preferences. Each dialog is driven by a Boolean
 * or nullable state: true or a non-null follow-up shows it, and resetting the state closes it.
 * Navigation, editing and the note-level reminder dialog are handed back to the route through
 * callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteDetailScreen(
    noteId: Int,
    onBack: () -> Unit,
    onRequestEdit: (() -> Unit) -> Unit,
    onNavigateToContactDetail: (Int) -> Unit,
    onShowReminderDialog: () -> Unit,
    onNavigateToContactList: () -> Unit,
    onNavigateToReading: () -> Unit,
    sharedNoteViewModel: NoteViewModel
) {
    // Uses the caller's NoteViewModel instead of creating one, so the note list, load flag and
    // search index are the same instances the route holds.
    val noteViewModel = sharedNoteViewModel
    // ========== 基础数据 ==========
    val allNotes by noteViewModel.allNotes.collectAsState()

    // 等待数据加载完成
    val isDataLoaded by noteViewModel.isDataLoaded.collectAsState()
    // Follow-up and comment text of every note: it changes whenever a comment is written.
    val followUpSearchIndex by noteViewModel.followUpSearchIndex.collectAsState()

    // 每次composition时重新从最新数据中查找笔记
    val note = remember(allNotes, noteId) { allNotes.find { it.id == noteId } }

    // Checked before the lookup result is used. Until loading finishes the list may not contain
    // the note yet, and falling through would show the not-found view for a note that exists.
    if (!isDataLoaded) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
        return
    }

    // Reached once data is loaded and no note has this id, e.g. after a deletion; the only action
    // offered is onBack.
    if (note == null) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "笔记不存在",
                    modifier = Modifier.size(64.dp),
                    tint = Color(0xFF999999)
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "笔记不存在或已删除",
                    style = MaterialTheme.typography.titleMedium,
                    color = Color(0xFF666666)
                )
                Spacer(modifier = Modifier.height(24.dp))
                Button(onClick = onBack) {
                    Text(text = "返回")
                }
            }
        }
        return
    }

    // Built with an Application-based factory; viewModel() returns the instance already stored in
    // the current ViewModelStoreOwner if there is one.
    val contactViewModel: ContactViewModel = viewModel(
        factory = ContactViewModel.Factory(LocalContext.current.applicationContext as android.app.Application)
    )
    val context = LocalContext.current

    // Hold local copies of the observed query results. The effects below replace the whole list on
    // each emission, which recomposes whatever reads .value.
    val noteContacts = remember { mutableStateOf(listOf<NoteContactEntity>()) }
    val reminders = remember { mutableStateOf(listOf<NoteReminder>()) }
    val followUps = remember { mutableStateOf(listOf<NoteFollowUp>()) }
    // refreshCounter is handed to the top bar and keys the contacts effect. commentRefreshCounter
    // is handed to the list and is incremented after each comment change below.
    val refreshCounter = remember { mutableStateOf(0) }
    val commentRefreshCounter = remember { mutableStateOf(0) }

    // 进入详情页时清除该笔记的通知
    LaunchedEffect(noteId) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The note notification is posted under the note id plus 10000. It runs once per noteId.
        notificationManager.cancel(noteId + 10000)
    }

    // Reminders and follow-ups come from observed queries; the linked contacts are read again on
    // entry and whenever refreshCounter is incremented (after the edit dialog saves).
    LaunchedEffect(noteId) {
        // collect suspends for as long as the effect lives, so reminders keep updating until
        // noteId changes or the screen leaves composition.
        noteViewModel.getRemindersByNoteId(noteId).collect { reminders.value = it }
    }
    LaunchedEffect(noteId) {
        noteViewModel.getFollowUpsByNoteId(noteId).collect { followUps.value = it }
    }
    LaunchedEffect(noteId, refreshCounter.value) {
        // Keying on refreshCounter.value makes each increment cancel the running collection and
        // start a fresh query.
        noteViewModel.getContactsByNoteId(noteId).collect { noteContacts.value = it }
    }
    // Comments are read when a card composes; a changed follow-up or comment text reloads them.
    LaunchedEffect(followUpSearchIndex[noteId]) {
        // The effect also runs on first composition, so the counter moves off 0 on entry as well
        // as on each change of this note's index entry.
        commentRefreshCounter.value++
    }

    // Boolean flags open the page-level dialogs. The NoteFollowUp? holders below both open a
    // follow-up dialog and carry the follow-up it acts on, with null meaning closed.
    val showTimeInfoDialog = remember { mutableStateOf(false) }
    val showReminderDialog = remember { mutableStateOf(false) }
    val showMoreMenu = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showAddFollowUpDialog = remember { mutableStateOf(false) }
    val showFollowUpActionMenu = remember { mutableStateOf<NoteFollowUp?>(null) }
    val showEditFollowUpDialog = remember { mutableStateOf<NoteFollowUp?>(null) }
    val showFollowUpReminderDialog = remember { mutableStateOf<NoteFollowUp?>(null) }
    val showAddCommentDialog = remember { mutableStateOf<NoteFollowUp?>(null) }
    val showFollowUpDeleteDialog = remember { mutableStateOf<NoteFollowUp?>(null) }
    // Holds the comment being edited together with its follow-up. commentContent is a single text
    // buffer shared by the add and edit comment dialogs and by the draft effects.
    val editingComment = remember { mutableStateOf<Pair<NoteFollowUp, NoteFollowUpComment>?>(null) }
    val commentContent = remember { mutableStateOf("") }

    // In-place editing of the note body, the follow-ups and the comments.
    val listInteractionSource = remember { MutableInteractionSource() }
    // These maps are created here so the list's in-progress edits survive its recompositions; as
    // snapshot maps, writes to them recompose their readers.
    val editingFollowUpContent = remember { mutableStateMapOf<Int, String>() }
    val originalFollowUpContent = remember { mutableStateMapOf<Int, String>() }
    val editingCommentContent = remember { mutableStateMapOf<Int, String>() }
    val originalCommentContent = remember { mutableStateMapOf<Int, String>() }
    val hasTextFieldFocus = remember { mutableStateOf(false) }
    val isEditingNoteContent = remember { mutableStateOf(false) }
    // remember has no key, so both are seeded from note.content on first composition and are not
    // reset when the note later changes in allNotes.
    val editingNoteContent = remember { mutableStateOf(note.content) }
    val originalNoteContent = remember { mutableStateOf(note.content) }
    val editingFollowUpId = remember { mutableStateOf<Int?>(null) }
    val editingCommentId = remember { mutableStateOf<Int?>(null) }

    // 恢复排序偏好
    val followUpPrefs = remember { context.getSharedPreferences("note_followup_prefs", Context.MODE_PRIVATE) }
    // The sort preferences are read once on entry. The defaults are mode 0 and descending order
    // for both follow-ups and comments. The prefs object itself is also passed to the list.
    val followUpSortMode = remember { mutableStateOf(followUpPrefs.getInt("followup_sort_mode", 0)) }
    val isFollowUpDescending = remember { mutableStateOf(followUpPrefs.getBoolean("followup_sort_descending", true)) }
    val isCommentDescending = remember { mutableStateOf(followUpPrefs.getBoolean("comment_sort_descending", true)) }

    // Drafts of new and edited comments, restored when a dialog opens and saved on every change.
    val commentDraftPrefs = remember { context.getSharedPreferences("note_comment_draft_prefs", Context.MODE_PRIVATE) }
    // Each helper returns the effect body, and the keys decide when it reruns: opening or
    // switching the add dialog, switching the edited comment, and, for the save effect, every text
    // change. On each rerun the previous run is cancelled, so the newest run sees the latest
    // buffer. The confirm buttons below remove drafts stored under
    // note_comment_draft_<followUpId>_new and note_comment_draft_<followUpId>_<commentId>.
    LaunchedEffect(showAddCommentDialog.value, block = restoreNewCommentDraft(commentDraftPrefs, showAddCommentDialog, commentContent))
    LaunchedEffect(editingComment.value, block = restoreEditCommentDraft(commentDraftPrefs, editingComment, commentContent))
    LaunchedEffect(commentContent.value, showAddCommentDialog.value, editingComment.value, block = saveCommentDraft(commentDraftPrefs, showAddCommentDialog, editingComment, commentContent))

    // The title's reminder icon asks the route for its reminder dialog.
    if (showReminderDialog.value) {
        // Runs once each time this branch enters composition. Clearing the flag removes the branch
        // again, so the next tap re-enters it and calls onShowReminderDialog once more.
        LaunchedEffect(Unit) {
            showReminderDialog.value = false
            onShowReminderDialog()
        }
    }

    // NoteDetailListContent is called with the screen state, and it returns a function that is
    // then applied to the Scaffold's inner padding.
    Scaffold(
        topBar = {
            NoteDetailTopBarContent(
                note,
                showTimeInfoDialog,
                showReminderDialog,
                reminders,
                onBack,
                onNavigateToReading,
                showMoreMenu,
                onRequestEdit,
                onNavigateToContactList,
                refreshCounter,
                showDeleteConfirm,
                showAddFollowUpDialog
            )
        },
        content = { innerPadding ->
            NoteDetailListContent(
                listInteractionSource, noteViewModel, noteId, note, contactViewModel, onNavigateToContactDetail,
                followUpPrefs, editingFollowUpContent, originalFollowUpContent, editingCommentContent,
                originalCommentContent, hasTextFieldFocus, isEditingNoteContent, editingNoteContent,
                originalNoteContent, editingFollowUpId, editingCommentId, followUps, noteContacts,
                followUpSortMode, isFollowUpDescending, isCommentDescending, showAddFollowUpDialog,
                commentRefreshCounter, showFollowUpActionMenu, commentContent, editingComment
            )(innerPadding)
        }
    )

    if (showAddFollowUpDialog.value) {
        // The confirm callback adds the follow-up and closes the dialog; dismiss only closes it.
        AddFollowUpDialog(
            noteId,
            { showAddFollowUpDialog.value = false },
            { content ->
                noteViewModel.addFollowUp(noteId, content)
                showAddFollowUpDialog.value = false
            }
        )
    }

    val followUpToEdit = showEditFollowUpDialog.value
    if (followUpToEdit != null) {
        // The dialog is given the follow-up held in state, and its confirm callback passes back
        // the id and new text for updateFollowUp.
        EditFollowUpDialog(
            followUpToEdit,
            { showEditFollowUpDialog.value = null },
            { followUpId, content ->
                noteViewModel.updateFollowUp(followUpId, content)
                showEditFollowUpDialog.value = null
            }
        )
    }

    // Reminder settings of a follow-up, filled by the action menu from the stored follow-up.
    val followUpReminderType = remember { mutableStateOf<Int?>(null) }
    val followUpReminderDateTime = remember { mutableStateOf<LocalDateTime?>(null) }
    val followUpReminderInterval = remember { mutableStateOf<String?>(null) }
    val followUpReminderIntervalUnit = remember { mutableStateOf<String?>(null) }
    // The dialog callbacks below replace the day sets as whole values, each with its own copy made
    // by toMutableSet.
    val followUpSelectedWeekDays = remember { mutableStateOf<MutableSet<Int>>(mutableSetOf()) }
    val followUpSelectedMonthDays = remember { mutableStateOf<MutableSet<Int>>(mutableSetOf()) }
    val followUpSelectedYearMonth = remember { mutableStateOf<Int?>(null) }
    val followUpSelectedYearDay = remember { mutableStateOf<Int?>(null) }
    val followUpSelectedYearStartYear = remember { mutableStateOf<Int?>(null) }
    val followUpReminderTime = remember { mutableStateOf<String?>(null) }
    // Picker visibility, the field the picker targets and the picked value are kept here, and
    // NoteReminderSettingsDialog receives only values and setters for them.
    val showReminderDatePicker = remember { mutableStateOf(false) }
    val showReminderTimePicker = remember { mutableStateOf(false) }
    val reminderDatePickerType = remember { mutableStateOf("") }
    val reminderTimePickerType = remember { mutableStateOf("") }
    val reminderPickerDateTime = remember { mutableStateOf<LocalDateTime?>(null) }

    val followUpForActions = showFollowUpActionMenu.value
    if (followUpForActions != null) {
        // Read during composition, as CompositionLocals require, and passed to the action list.
        val clipboardManager = LocalClipboardManager.current
        // Dismissing only clears the selected follow-up. The confirm slot is whatever
        // FollowUpActionMenuButton returns for that holder, invoked as a composable.
        AlertDialog(
            onDismissRequest = { showFollowUpActionMenu.value = null },
            confirmButton = { FollowUpActionMenuButton(showFollowUpActionMenu)() },
            title = { Text(text = "跟进操作", fontSize = 16.sp) },
            text = {
                NoteFollowUpActions(
                    clipboardManager, followUpForActions, showFollowUpActionMenu, showEditFollowUpDialog,
                    followUpReminderType, followUpReminderDateTime, followUpReminderInterval,
                    followUpReminderIntervalUnit, followUpSelectedWeekDays, followUpSelectedMonthDays,
                    followUpSelectedYearMonth, followUpSelectedYearDay, followUpSelectedYearStartYear,
                    followUpReminderTime, showFollowUpReminderDialog, commentContent, showAddCommentDialog,
                    showFollowUpDeleteDialog
                )
            }
        )
    }

    val followUpForReminder = showFollowUpReminderDialog.value
    if (followUpForReminder != null) {
        // Missing values get defaults: type 0, unit '分钟', an empty interval and a 09:00 time. The
        // type, unit and interval defaults also flow into the saved copy. The time default does
        // not, because save reads followUpReminderTime directly.
        val reminderType = followUpReminderType.value ?: 0
        val reminderIntervalUnit = followUpReminderIntervalUnit.value ?: "分钟"
        // Weekday and month-day sets are saved sorted and comma-joined, so {5, 1, 3} becomes
        // '1,3,5', the form that formatReminderTime splits apart again.
        NoteReminderSettingsDialog(
            reminderType,
            followUpReminderDateTime.value,
            followUpReminderInterval.value ?: "",
            reminderIntervalUnit,
            followUpSelectedWeekDays.value,
            followUpSelectedMonthDays.value,
            followUpSelectedYearMonth.value,
            followUpSelectedYearDay.value,
            followUpSelectedYearStartYear.value,
            followUpReminderTime.value ?: "09:00",
            { followUpReminderType.value = it },
            { followUpReminderDateTime.value = it },
            { followUpReminderInterval.value = it },
            { followUpReminderIntervalUnit.value = it },
            { followUpSelectedWeekDays.value = it.toMutableSet() },
            { followUpSelectedMonthDays.value = it.toMutableSet() },
            { followUpSelectedYearMonth.value = it },
            { followUpSelectedYearDay.value = it },
            { followUpSelectedYearStartYear.value = it },
            { followUpReminderTime.value = it },
            { showFollowUpReminderDialog.value = null },
            {
                // Only the fields for the chosen type are kept, and the others are nulled, so a
                // type switch leaves no stale schedule. isReminded is reset so the new schedule
                // can fire again; type 0 turns the reminder off.
                noteViewModel.updateFollowUpReminder(
                    followUpForReminder.copy(
                        reminderDate = followUpReminderDateTime.value?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli(),
                        isReminded = false,
                        reminderType = reminderType,
                        reminderInterval = reminderIntervalValue(reminderType, followUpReminderInterval.value ?: "", reminderIntervalUnit),
                        reminderIntervalUnit = if (reminderType == 2) reminderIntervalUnit else null,
                        reminderWeekDays = if (reminderType == 3) followUpSelectedWeekDays.value.sorted().joinToString(",") else null,
                        reminderMonthDays = if (reminderType == 4) followUpSelectedMonthDays.value.sorted().joinToString(",") else null,
                        reminderYearMonth = if (reminderType == 5) followUpSelectedYearMonth.value else null,
                        reminderYearDay = if (reminderType == 5) followUpSelectedYearDay.value else null,
                        reminderYearStartYear = if (reminderType == 5) followUpSelectedYearStartYear.value else null,
                        reminderTime = followUpReminderTime.value,
                        isActiveReminder = reminderType > 0
                    )
                )
                // Closes after handing the copy to the view model; the local reminder fields are
                // not cleared here.
                showFollowUpReminderDialog.value = null
            },
            showReminderDatePicker.value,
            showReminderTimePicker.value,
            reminderDatePickerType.value,
            reminderTimePickerType.value,
            reminderPickerDateTime.value,
            { showReminderDatePicker.value = it },
            { showReminderTimePicker.value = it },
            { reminderDatePickerType.value = it },
            { reminderTimePickerType.value = it },
            { reminderPickerDateTime.value = it }
        )
    }

    if (showDeleteConfirm.value) {
        // NoteDeleteConfirmButton receives the view model, the id, onBack and the flag; cancel and
        // taps outside the dialog only clear the flag.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            confirmButton = { NoteDeleteConfirmButton(noteViewModel, noteId, onBack, showDeleteConfirm) },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm.value = false }) {
                    Text(text = "取消")
                }
            },
            title = { Text(text = "删除笔记") },
            text = { Text(text = "确定要删除这条笔记吗？") }
        )
    }

    val followUpToDelete = showFollowUpDeleteDialog.value
    if (followUpToDelete != null) {
        // The follow-up held in state is passed whole to deleteFollowUp, and the dialog closes in
        // the same click.
        AlertDialog(
            onDismissRequest = { showFollowUpDeleteDialog.value = null },
            confirmButton = {
                TextButton(onClick = {
                    noteViewModel.deleteFollowUp(followUpToDelete)
                    showFollowUpDeleteDialog.value = null
                }) {
                    Text(text = "删除", color = Color(0xFFF44336))
                }
            },
            dismissButton = {
                TextButton(onClick = { showFollowUpDeleteDialog.value = null }) {
                    Text(text = "取消")
                }
            },
            title = { Text(text = "确认删除", fontSize = 16.sp) },
            text = { Text(text = "确定要删除此跟进内容吗？删除后无法恢复。", fontSize = 14.sp) }
        )
    }

    if (showTimeInfoDialog.value) {
        // Opened by tapping the title in the top bar; it has no actions besides closing.
        AlertDialog(
            onDismissRequest = { showTimeInfoDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showTimeInfoDialog.value = false }) {
                    Text(text = "关闭")
                }
            },
            title = { Text(text = "笔记信息") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both timestamps are local date-times shown in the device locale.
                    TimeInfoRow("创建时间", note.createdAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
                    TimeInfoRow("更新时间", note.updatedAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
                }
            }
        )
    }

    val followUpForComment = showAddCommentDialog.value
    if (followUpForComment != null) {
        AlertDialog(
            onDismissRequest = { showAddCommentDialog.value = null },
            confirmButton = {
                TextButton(onClick = {
                    if (commentContent.value.isNotBlank()) {
                        FollowUpCommentHelper.addComment(followUpForComment, commentContent.value.trim())
                        // The stored draft is removed only after a successful add; cancelling or
                        // tapping outside leaves both the draft and the buffer in place.
                        commentDraftPrefs.edit().remove("note_comment_draft_" + followUpForComment.id + "_new").apply()
                        showAddCommentDialog.value = null
                        commentContent.value = ""
                        // FollowUpCommentHelper is called directly rather than through
                        // NoteViewModel, so this increment is what tells the list to reread
                        // comments.
                        commentRefreshCounter.value++
                    }
                }) {
                    Text(text = "添加")
                }
            },
            dismissButton = {
                TextButton(onClick = { showAddCommentDialog.value = null }) {
                    Text(text = "取消")
                }
            },
            title = { Text(text = "添加评论", fontSize = 16.sp) },
            text = {
                OutlinedTextField(
                    value = commentContent.value,
                    onValueChange = { commentContent.value = it },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }

    val commentPair = editingComment.value
    if (commentPair != null) {
        val (followUp, comment) = commentPair
        // Each comment has its own draft slot; e.g. comment 7 of follow-up 3 uses
        // note_comment_draft_3_7.
        val draftKey = "note_comment_draft_" + followUp.id + "_" + comment.id
        AlertDialog(
            onDismissRequest = { editingComment.value = null },
            confirmButton = {
                TextButton(onClick = {
                    if (commentContent.value.isNotBlank()) {
                        // Same blank rule as adding: nothing happens until the text has a
                        // non-space character.
                        FollowUpCommentHelper.updateComment(followUp, comment, commentContent.value.trim())
                        commentDraftPrefs.edit().remove(draftKey).apply()
                        editingComment.value = null
                        commentContent.value = ""
                        commentRefreshCounter.value++
                    }
                }) {
                    Text(text = "保存")
                }
            },
            dismissButton = {
                Row {
                    // Deletes at once, with no confirmation step and whatever the buffer holds,
                    // then drops the draft and bumps the counter so comments reload.
                    TextButton(onClick = {
                        FollowUpCommentHelper.deleteComment(followUp, comment)
                        commentDraftPrefs.edit().remove(draftKey).apply()
                        editingComment.value = null
                        commentRefreshCounter.value++
                    }) {
                        Text(text = "删除", color = Color(0xFFF44336))
                    }
                    // Copies the stored comment text, not the edited buffer, through the platform
                    // clipboard service, then closes without touching the draft.
                    TextButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("comment", comment.content))
                        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                        editingComment.value = null
                    }) {
                        Text(text = "复制")
                    }
                }
            },
            title = { Text(text = "编辑评论", fontSize = 16.sp) },
            text = {
                OutlinedTextField(
                    value = commentContent.value,
                    onValueChange = { commentContent.value = it },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
}
