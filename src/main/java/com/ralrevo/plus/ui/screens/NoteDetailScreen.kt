/*
 * Renders the detail page for one note. It waits for the note list to load and looks the note up
 * by id. It then shows the note's editable text, its linked contacts and a sortable list of
 * follow-ups with expandable comments, plus dialogs for follow-up actions, reminder settings,
 * comments and deletion. Linked contacts, reminders and follow-ups are read through CacheManager
 * into local state by an effect keyed on refreshTick, so every action that changes them bumps
 * refreshTick to reload; comments reload the same way through commentRefreshTick.
 * formatReminderTime reads the same interval encoding that the reminder dialog's save step writes.
 */
package com.ralrevo.plus.ui.screens

import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.NoteContactEntity
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import com.ralrevo.plus.data.model.NoteReminder
import com.ralrevo.plus.data.repository.FollowUpCommentRepository
import com.ralrevo.plus.viewmodel.ContactViewModel
import com.ralrevo.plus.viewmodel.NoteViewModel
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

// Canvas 圆环感叹号图标
@Composable
private fun ExclamationCircleIcon(
    color: Color,
    modifier: Modifier = Modifier
) {
    // Draws a ring with an exclamation mark inside, appending a 20 dp size to the caller's
    // modifier; it is used both in the top bar and beside follow-up reminder labels.
    Canvas(modifier = modifier.size(20.dp)) {
        // Stroke width scales with the canvas, 2.4 dp at 20 dp, and the ring radius is inset by
        // half a stroke so the whole ring stays inside the canvas.
        val strokeWidth = size.minDimension * 0.12f

        // 绘制外圆环
        drawCircle(
            color = color,
            radius = size.minDimension / 2 - strokeWidth / 2,
            style = Stroke(width = strokeWidth)
        )

        // 绘制内部感叹号
        val innerCenterX = size.width / 2
        // The dot radius is 55% of the stroke, so its diameter is 1.1 strokes, just wider than the
        // bar. The bar runs from 26% to 56% of the height and the dot sits at 74%, which leaves a
        // visible gap between them.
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
 * One label/value line for the note info dialog; SpaceBetween pushes the label to the left edge
 * and the value to the right.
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
 * Builds the short reminder label under a follow-up card from reminderType and only the fields
 * that type uses. A type outside 1–5, or a missing required field, yields the generic 已设置提醒 text.
 * The decoding must match the save lambda in NoteDetailScreen, which stores minute, hour, day and
 * week intervals as positive milliseconds and month and year intervals as negative counts.
 */
fun formatReminderTime(followUp: NoteFollowUp): String {
    return when (followUp.reminderType) {
        1 -> {
            // Type 1 shows the stored epoch-millis date converted to the device's zone as MM-dd
            // HH:mm; a null date returns the generic label early.
            val reminderDate = followUp.reminderDate ?: return "已设置提醒"
            val dateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(reminderDate),
                ZoneId.systemDefault()
            )
            "提醒: ${dateTime.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))}"
        }
        2 -> {
            // A null interval returns the generic label instead of guessing a period.
            val interval = followUp.reminderInterval ?: return "已设置提醒"
            val unit = followUp.reminderIntervalUnit
            // Negative values are counts, not durations: months are stored as -count and years as
            // -2 × count, and only the unit tells them apart.
            if (interval < 0) {
                // 负数表示月或年
                val monthOrYearCount = Math.abs(interval).toInt()
                // Example: -6 with 年 shows 每3年提醒, and -6 with 月 shows 每6个月提醒. Any other unit
                // prints the raw count followed by the unit, or the bare count if the unit is
                // null.
                val unitStr = if (unit == "月") "${monthOrYearCount}个月" else if (unit == "年") "${monthOrYearCount / 2}年" else "${monthOrYearCount}${unit ?: ""}"
                "每${unitStr}提醒"
            } else {
                // Positive values are milliseconds. For the week unit, the value is split into
                // whole weeks and leftover days. 777,600,000 ms (9 days) gives 1周2天, exactly 14
                // days gives 2周 and 3 days gives 3天. Leftover hours are dropped.
                val unitStr = when {
                    unit == "周" -> {
                        val weeks = interval / (7 * 24 * 60 * 60 * 1000L)
                        val days = (interval % (7 * 24 * 60 * 60 * 1000L)) / (24 * 60 * 60 * 1000L)
                        if (days == 0L) "${weeks}周"
                        else if (weeks == 0L) "${days}天"
                        else "${weeks}周${days}天"
                    }
                    // Outside the week unit, the largest fitting unit is chosen by size alone,
                    // whatever unit was stored, and integer division truncates. 90 minutes
                    // (5,400,000 ms) shows 1小时, and 36 hours shows 1天.
                    interval >= 24 * 60 * 60 * 1000 -> "${interval / (24 * 60 * 60 * 1000)}天"
                    interval >= 60 * 60 * 1000 -> "${interval / (60 * 60 * 1000)}小时"
                    interval >= 60 * 1000 -> "${interval / (60 * 1000)}分钟"
                    else -> "${interval}毫秒"
                }
                "每${unitStr}提醒"
            }
        }
        3 -> {
            // Type 3 parses reminderWeekDays as a comma list. mapNotNull skips entries that are
            // not integers, and numbers outside 1–7 become empty names that the filter removes, so
            // "1,3,x,9" yields 周一、周三.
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
            // With no valid days the day part is empty, so the text becomes 每周 followed only by
            // the time.
            val daysStr = if (dayNames.isNotEmpty()) dayNames.joinToString("、") + " " else ""
            "每周$daysStr${timeStr}提醒"
        }
        4 -> {
            // Type 4 keeps every parsed integer without a range check. "5,20" with time 09:00
            // reads 每月5号、20号 09:00提醒, and an empty list leaves only the time.
            val monthDays = followUp.reminderMonthDays?.split(",")?.mapNotNull { it.toIntOrNull() } ?: emptyList()
            val timeStr = followUp.reminderTime ?: ""
            val daysStr = monthDays.joinToString("、") { "${it}号" }
            "每月${daysStr} ${timeStr}提醒"
        }
        5 -> {
            // Type 5 needs both month and day, and returns the generic label if either is null.
            // The time is optional and defaults to an empty string.
            val yearMonth = followUp.reminderYearMonth ?: return "已设置提醒"
            val yearDay = followUp.reminderYearDay ?: return "已设置提醒"
            val timeStr = followUp.reminderTime ?: ""
            "每年${yearMonth}月${yearDay}日 ${timeStr}提醒"
        }
        else -> "已设置提醒"
    }
}

/**
 * onEdit receives a callback, and this screen passes one that bumps refreshTick, so the caller can
 * make this page reload its details after editing. noteViewModel defaults to the instance scoped
 * to the current ViewModel owner.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun NoteDetailScreen(
    noteId: Int,
    onBack: () -> Unit,
    onEdit: (() -> Unit) -> Unit,
    onNavigateToContact: (Int) -> Unit = {},
    onNavigateToHome: () -> Unit = {},
    onNavigateToReminders: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    noteViewModel: NoteViewModel = viewModel()
) {
    // ========== 基础数据 ==========
    val allNotes by noteViewModel.allNotes.collectAsState()

    // 等待数据加载完成
    val isDataLoaded by noteViewModel.isDataLoaded.collectAsState()
    val reminderDisplayCache by noteViewModel.reminderDisplayCache.collectAsState()

    // 每次composition时重新从最新数据中查找笔记
    val note = remember(allNotes, noteId) { allNotes.find { it.id == noteId } }

    // Nothing else is composed until the view model reports loaded data, so a note that is still
    // loading is not shown as deleted. The lookup above is keyed on allNotes and noteId, so it
    // reruns whenever the list flow emits.
    if (!isDataLoaded) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
        return
    }

    // Once data is loaded, an id with no matching note shows a placeholder whose only action is
    // onBack. The early return stops the rest of the function, which treats note as non-null.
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

    // Contact view model built through its own factory from the application context; here it only
    // resolves the names of linked contacts.
    val contactViewModel: ContactViewModel = viewModel(
        factory = ContactViewModel.Factory(LocalContext.current.applicationContext as android.app.Application)
    )

    // Local copies of the note's linked contacts, note reminders and follow-ups. They are filled
    // only by loadData, so they stay empty until the first load finishes.
    var linkedContacts by remember { mutableStateOf(listOf<NoteContactEntity>()) }
    var reminders by remember { mutableStateOf(listOf<NoteReminder>()) }
    var followUps by remember { mutableStateOf(listOf<NoteFollowUp>()) }
    val context = LocalContext.current
    // Incrementing refreshTick reruns the load effect below, and each dialog that changes
    // follow-ups or reminders increments it after calling the view model. commentRefreshTick does
    // the same for the comment lists of expanded cards.
    var refreshTick by remember { mutableStateOf(0) }
    var commentRefreshTick by remember { mutableStateOf(0) }

    // 加载笔记细节
    val loadData: suspend () -> Unit = remember(context, noteId) {
        {
            // The three loads run one after another in the effect's coroutine, and each state is
            // assigned as soon as its own load returns.
            linkedContacts = CacheManager.loadLinkedContacts(context, noteId)
            reminders = CacheManager.loadReminders(context, noteId)
            followUps = CacheManager.loadFollowUps(context, noteId)
        }
    }

    // 进入详情页时清除该笔记的通知
    LaunchedEffect(noteId) {
        // Cancels the notification posted with the note id as its id. The effect is keyed only on
        // noteId, so it runs once per note and not on each refresh.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(noteId)
    }

    // Reloads whenever noteId or refreshTick changes. A new key cancels a load that is still
    // running and starts a fresh one.
    LaunchedEffect(noteId, refreshTick) {
        loadData()
    }

    // Dialog visibility state. Booleans drive the note-level dialogs, while a non-null follow-up
    // both opens a per-follow-up dialog and names the follow-up it acts on.
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showAddFollowUpDialog by remember { mutableStateOf(false) }
    var deletingFollowUp by remember { mutableStateOf<NoteFollowUp?>(null) }
    var showNoteReminderDialog by remember { mutableStateOf(false) }
    var showNoteInfoDialog by remember { mutableStateOf(false) }
    var editingFollowUp by remember { mutableStateOf<NoteFollowUp?>(null) }
    var actionFollowUp by remember { mutableStateOf<NoteFollowUp?>(null) }
    var reminderSettingsFollowUp by remember { mutableStateOf<NoteFollowUp?>(null) }

    // 恢复排序偏好
    val followUpPrefs = LocalContext.current.getSharedPreferences("note_followup_prefs", Context.MODE_PRIVATE)
    // Sort settings are read from SharedPreferences once and written back on each toggle. sortMode
    // 0 orders by id (creation) and 1 by reminder date.
    var sortMode by remember { mutableStateOf(followUpPrefs.getInt("followup_sort_mode", 0)) }
    var sortDescending by remember { mutableStateOf(followUpPrefs.getBoolean("followup_sort_descending", true)) }
    var commentSortDescending by remember { mutableStateOf(followUpPrefs.getBoolean("comment_sort_descending", true)) }
    var showMenu by remember { mutableStateOf(false) }
    var commentFollowUp by remember { mutableStateOf<NoteFollowUp?>(null) }
    var isEditingNote by remember { mutableStateOf(false) }
    // Both values are seeded from note.content on first composition only. The shown text comes
    // from originalContent, so a local save appears at once without waiting for allNotes to emit
    // again.
    var editedContent by remember { mutableStateOf(note.content) }
    var originalContent by remember { mutableStateOf(note.content) }
    var highlightedFollowUpId by remember { mutableStateOf<Int?>(null) }
    // Keyed by follow-up id; an id with no entry counts as collapsed.
    val expandedFollowUps = remember { mutableStateMapOf<Int, Boolean>() }
    // Comments are cached per follow-up id. Entries stay after a card collapses and are replaced
    // whenever that card's load effect runs.
    val followUpComments = remember { mutableStateMapOf<Int, List<NoteFollowUpComment>>() }
    var highlightedCommentId by remember { mutableStateOf<Int?>(null) }
    val expandedComments = remember { mutableStateMapOf<Int, Boolean>() }
    val followUpCommentCounts = remember { mutableStateMapOf<Int, Int>() }
    var showAllFollowUps by remember { mutableStateOf(false) }
    var editingComment by remember { mutableStateOf<Pair<NoteFollowUp, NoteFollowUpComment>?>(null) }
    // 当前编辑评论的草稿文本，用于 SharedPreferences 持久化
    var commentText by remember { mutableStateOf("") }
    // Drafts use the key followup_<id> for a new comment on a follow-up and comment_<id> for an
    // edit of an existing comment, so the two kinds never overwrite each other.
    val commentDraftPrefs = remember { context.getSharedPreferences("note_comment_draft_prefs", Context.MODE_PRIVATE) }

    // 打开添加评论对话框时恢复草稿
    LaunchedEffect(commentFollowUp) {
        // Opening the add-comment dialog replaces the text with the saved draft, or with an empty
        // string if there is none.
        val followUp = commentFollowUp
        if (followUp != null) {
            commentText = commentDraftPrefs.getString("followup_${followUp.id}", "") ?: ""
        }
    }

    // 打开评论编辑对话框时恢复草稿
    LaunchedEffect(editingComment) {
        val pair = editingComment
        if (pair != null) {
            // For an edit, a saved draft takes priority over the stored comment text, so unsaved
            // edits survive closing the dialog.
            commentText = commentDraftPrefs.getString("comment_${pair.second.id}", null) ?: pair.second.content
        }
    }

    // 输入变化时保存草稿
    LaunchedEffect(commentText, commentFollowUp, editingComment) {
        // Runs on each keystroke and whenever either dialog opens or closes. With neither dialog
        // open, nothing is written.
        commentFollowUp?.let {
            commentDraftPrefs.edit().putString("followup_${it.id}", commentText).apply()
        }
        editingComment?.let {
            commentDraftPrefs.edit().putString("comment_${it.second.id}", commentText).apply()
        }
    }

    // Working copy of the reminder form for NoteReminderSettingsDialog. The action dialog fills it
    // from the chosen follow-up before opening, and the save lambda converts it back into
    // follow-up fields.
    var reminderType by remember { mutableStateOf(0) }
    var reminderDateTime by remember { mutableStateOf<LocalDateTime?>(LocalDateTime.now()) }
    var reminderIntervalText by remember { mutableStateOf("") }
    var reminderIntervalUnit by remember { mutableStateOf("小时") }
    var reminderWeekDays by remember { mutableStateOf<Set<Int>>(mutableSetOf()) }
    var reminderMonthDays by remember { mutableStateOf<Set<Int>>(mutableSetOf()) }
    var reminderYearMonth by remember { mutableStateOf<Int?>(null) }
    var reminderYearDay by remember { mutableStateOf<Int?>(null) }
    var reminderAdvanceDays by remember { mutableStateOf<Int?>(null) }
    // Falls back to the current time as HH:mm when a follow-up has no stored time.
    var reminderTimeText by remember { mutableStateOf(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())) }
    // Picker visibility and raw picker input are owned here and passed into the settings dialog
    // together with their setters.
    var showReminderDatePicker by remember { mutableStateOf(false) }
    var showReminderTimePicker by remember { mutableStateOf(false) }
    var reminderDateInput by remember { mutableStateOf("") }
    var reminderTimeInput by remember { mutableStateOf("") }
    var reminderPickerDateTime by remember { mutableStateOf<LocalDateTime?>(null) }
    // One interaction source is shared by every follow-up card, and with indication = null the
    // cards show no ripple on press.
    val interactionSource = remember { MutableInteractionSource() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "笔记详情", fontSize = 20.sp) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    IconButton(onClick = { showNoteReminderDialog = true }) {
                        // The bell turns into the amber ring icon once the note has any reminder.
                        // It updates only after a reload refreshes reminders.
                        if (reminders.isNotEmpty()) {
                            ExclamationCircleIcon(color = Color(0xFFF9A825))
                        } else {
                            Icon(imageVector = Icons.Default.Notifications, contentDescription = "提醒")
                        }
                    }
                    IconButton(onClick = { onEdit { refreshTick++ } }) {
                        // The edit action hands the caller the refresh callback instead of
                        // reloading here.
                        Icon(imageVector = Icons.Default.Edit, contentDescription = "编辑")
                    }
                    Box {
                        IconButton(onClick = { showMenu = true }) {
                            Icon(imageVector = Icons.Default.MoreVert, contentDescription = "更多")
                        }
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false }
                        ) {
                            DropdownMenuItem(
                                text = { Text("添加跟进") },
                                onClick = {
                                    showMenu = false
                                    showAddFollowUpDialog = true
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("笔记信息") },
                                onClick = {
                                    showMenu = false
                                    showNoteInfoDialog = true
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("全部提醒") },
                                onClick = {
                                    showMenu = false
                                    onNavigateToReminders()
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("设置") },
                                onClick = {
                                    showMenu = false
                                    onNavigateToSettings()
                                }
                            )
                            // This item only opens the confirm dialog; the note is deleted from
                            // that dialog.
                            DropdownMenuItem(
                                text = { Text("删除笔记") },
                                onClick = {
                                    showMenu = false
                                    showDeleteDialog = true
                                }
                            )
                        }
                    }
                }
            )
        },
        content = { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // 笔记正文，点击进入就地编辑
                if (isEditingNote) {
                    // In-place editor for the note body, shown instead of the plain text while
                    // isEditingNote is true.
                    OutlinedTextField(
                        value = editedContent,
                        onValueChange = { editedContent = it },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // Cancel restores the last saved text, discarding any edits since then.
                        TextButton(onClick = {
                            editedContent = originalContent
                            isEditingNote = false
                        }) {
                            Text(text = "取消")
                        }
                        // Save skips the view model when nothing changed. Otherwise it writes a
                        // copy of the note with the new content and makes that text the baseline
                        // for the next cancel.
                        TextButton(onClick = {
                            if (editedContent != originalContent) {
                                noteViewModel.updateNote(note.copy(content = editedContent))
                                originalContent = editedContent
                            }
                            isEditingNote = false
                        }) {
                            Text(text = "保存")
                        }
                    }
                } else {
                    // Tapping the text enters edit mode.
                    Text(
                        text = originalContent,
                        style = MaterialTheme.typography.bodyLarge,
                        color = Color(0xFF333333),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { isEditingNote = true }
                    )
                }

                if (linkedContacts.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "关联联系人",
                        style = MaterialTheme.typography.titleSmall,
                        color = Color.Black
                    )
                    // Each linked contact's name comes from its own flow. remember keyed on
                    // contactId keeps the same flow across recompositions, and the name stays
                    // blank until the flow emits a contact.
                    linkedContacts.forEach { noteContact ->
                        val contact by remember(noteContact.contactId) {
                            contactViewModel.getContactById(noteContact.contactId)
                        }.collectAsState(initial = null)
                        Text(
                            text = contact?.name ?: "",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color(0xFF1967D2),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onNavigateToContact(noteContact.contactId) }
                                .padding(vertical = 6.dp)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "笔记跟进",
                        style = MaterialTheme.typography.titleSmall,
                        color = Color.Black
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Switches between creation order and reminder order and saves the choice
                        // immediately with apply().
                        TextButton(onClick = {
                            sortMode = if (sortMode == 0) 1 else 0
                            followUpPrefs.edit().putInt("followup_sort_mode", sortMode).apply()
                        }) {
                            Text(text = if (sortMode == 0) "按创建" else "按提醒", fontSize = 13.sp)
                        }
                        TextButton(onClick = {
                            sortDescending = !sortDescending
                            followUpPrefs.edit().putBoolean("followup_sort_descending", sortDescending).apply()
                        }) {
                            Text(text = if (sortDescending) "↓" else "↑", fontSize = 13.sp)
                        }
                        TextButton(onClick = { showAddFollowUpDialog = true }) {
                            Text(text = "添加", fontSize = 13.sp)
                        }
                    }
                }

                // Empty-state hint. The header row and its Add button above still show, so the
                // first follow-up can be created from here.
                if (followUps.isEmpty()) {
                    Text(
                        text = "暂无跟进",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF999999),
                        modifier = Modifier.padding(vertical = 4.dp)
                    )
                }

                // Mode 0 sorts by id. Mode 1 sorts by reminder date, mapping follow-ups without a
                // date to Long.MAX_VALUE so they sort last ascending and first once reversed.
                // Example: ids 1, 2, 3 with dates 500, null, 200 give 3, 1, 2 ascending and 2, 1,
                // 3 descending.
                val sortedFollowUps = followUps
                    .sortedBy { if (sortMode == 0) it.id.toLong() else it.reminderDate ?: Long.MAX_VALUE }
                    .let { if (sortDescending) it.reversed() else it }

                sortedFollowUps.forEach { followUp ->
                    val isExpanded = expandedFollowUps[followUp.id] == true
                    // A tap flips expansion using the value read during this composition; a long
                    // press opens the action dialog for this follow-up.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(Color(0xFFF1F3F4), RoundedCornerShape(8.dp))
                            .combinedClickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = { expandedFollowUps[followUp.id] = !isExpanded },
                                onLongClick = { actionFollowUp = followUp }
                            )
                            .padding(12.dp)
                    ) {
                        // Collapsed cards show at most two lines, ending in an ellipsis; expanded
                        // cards show the full text.
                        Text(
                            text = followUp.content,
                            fontSize = 14.sp,
                            color = Color(0xFF5F6368),
                            maxLines = if (isExpanded) Int.MAX_VALUE else 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The label appears only for reminderType above zero, the same test the
                        // save lambda uses for reminderEnabled.
                        if (followUp.reminderType > 0) {
                            Row(
                                modifier = Modifier.padding(top = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                ExclamationCircleIcon(color = Color(0xFFF9A825))
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(
                                    text = formatReminderTime(followUp),
                                    fontSize = 12.sp,
                                    color = Color(0xFF607D8B)
                                )
                            }
                        }
                        if (isExpanded) {
                            // 展开后加载该跟进的评论
                            LaunchedEffect(followUp.id, commentRefreshTick) {
                                // Loads while the card is expanded and again whenever
                                // commentRefreshTick changes. Collapsing removes the effect from
                                // composition and cancels it, so re-expanding loads again.
                                followUpComments[followUp.id] = FollowUpCommentRepository.getComments(followUp.id)
                            }
                            // Ordered by id, highest first when commentSortDescending is true. A
                            // follow-up whose comments are not yet loaded gives an empty list.
                            val comments = followUpComments[followUp.id].orEmpty().let { list ->
                                if (commentSortDescending) list.sortedByDescending { it.id } else list.sortedBy { it.id }
                            }
                            comments.forEach { comment ->
                                Text(
                                    text = " - ${comment.content}",
                                    fontSize = 13.sp,
                                    color = Color(0xFF5F6368),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The current content is set before the editor opens;
                                            // the restore effect then replaces it if a draft for
                                            // this comment exists.
                                            commentText = comment.content
                                            editingComment = followUp to comment
                                        }
                                        .padding(vertical = 2.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    )

    // On confirm, the view model adds the follow-up, refreshTick reloads the list, and the dialog
    // closes.
    if (showAddFollowUpDialog) {
        AddFollowUpDialog(
            noteId,
            { showAddFollowUpDialog = false },
            { content ->
                noteViewModel.addFollowUp(noteId, content)
                refreshTick++
                showAddFollowUpDialog = false
            }
        )
    }

    // Copy the state into a local val so the smart cast to non-null holds inside the dialog
    // lambdas.
    val followUpToEdit = editingFollowUp
    if (followUpToEdit != null) {
        EditFollowUpDialog(
            followUpToEdit,
            { editingFollowUp = null },
            { followUpId, content ->
                noteViewModel.updateFollowUp(followUpId, content)
                refreshTick++
                editingFollowUp = null
            }
        )
    }

    val followUpForActions = actionFollowUp
    if (followUpForActions != null) {
        // Copy here uses the Compose clipboard and closes silently; the comment editor below uses
        // the platform ClipboardManager and shows a toast.
        val clipboardManager = LocalClipboardManager.current
        AlertDialog(
            onDismissRequest = { actionFollowUp = null },
            confirmButton = {
                TextButton(onClick = { actionFollowUp = null }) {
                    Text(text = "关闭")
                }
            },
            title = { Text(text = "跟进操作", fontSize = 16.sp) },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    TextButton(
                        onClick = {
                            clipboardManager.setText(AnnotatedString(followUpForActions.content))
                            actionFollowUp = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(text = "复制内容")
                    }
                    // Each action closes this dialog and moves the follow-up into another state,
                    // which opens the matching dialog.
                    TextButton(
                        onClick = {
                            editingFollowUp = followUpForActions
                            actionFollowUp = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(text = "编辑")
                    }
                    // Turns the stored reminder back into form values. The unit is restored first
                    // and the interval is then divided by it: 10,800,000 with 小时 gives 3, -6 with
                    // 年 gives 3 and -4 with 月 gives 4. A missing date falls back to now, a missing
                    // unit to 小时, and non-numeric day entries are skipped.
                    TextButton(
                        onClick = {
                            // 用已有提醒初始化提醒设置
                            reminderType = followUpForActions.reminderType
                            reminderDateTime = followUpForActions.reminderDate?.let {
                                LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault())
                            } ?: LocalDateTime.now()
                            reminderIntervalUnit = followUpForActions.reminderIntervalUnit ?: "小时"
                            reminderIntervalText = followUpForActions.reminderInterval?.let { interval ->
                                when (reminderIntervalUnit) {
                                    "分钟" -> interval / 60000
                                    "小时" -> interval / 3600000
                                    "天" -> interval / 86400000
                                    "周" -> interval / (7 * 86400000L)
                                    "月" -> -interval
                                    "年" -> -interval / 2
                                    else -> interval
                                }.toString()
                            } ?: ""
                            reminderWeekDays = followUpForActions.reminderWeekDays?.split(",")
                                ?.mapNotNull { it.toIntOrNull() }?.toMutableSet() ?: mutableSetOf()
                            reminderMonthDays = followUpForActions.reminderMonthDays?.split(",")
                                ?.mapNotNull { it.toIntOrNull() }?.toMutableSet() ?: mutableSetOf()
                            reminderYearMonth = followUpForActions.reminderYearMonth
                            reminderYearDay = followUpForActions.reminderYearDay
                            reminderAdvanceDays = followUpForActions.reminderAdvanceDays
                            reminderTimeText = followUpForActions.reminderTime
                                ?: SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                            reminderSettingsFollowUp = followUpForActions
                            actionFollowUp = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(text = "提醒设置")
                    }
                    // Clears the text before opening; the draft effect then restores any saved
                    // draft for this follow-up.
                    TextButton(
                        onClick = {
                            commentText = ""
                            commentFollowUp = followUpForActions
                            actionFollowUp = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(text = "添加评论")
                    }
                    // Deletion goes through its own confirm dialog and is not done here.
                    TextButton(
                        onClick = {
                            deletingFollowUp = followUpForActions
                            actionFollowUp = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(text = "删除", color = Color(0xFFF44336))
                    }
                }
            }
        )
    }

    val followUpForReminder = reminderSettingsFollowUp
    if (followUpForReminder != null) {
        // A fully controlled dialog: every form value and picker flag lives in this screen and
        // changes only through the setters passed in.
        NoteReminderSettingsDialog(
            reminderType,
            reminderDateTime,
            reminderIntervalText,
            reminderIntervalUnit,
            reminderWeekDays,
            reminderMonthDays,
            reminderYearMonth,
            reminderYearDay,
            reminderAdvanceDays,
            reminderTimeText,
            { reminderType = it },
            { reminderDateTime = it },
            { reminderIntervalText = it },
            { reminderIntervalUnit = it },
            { reminderWeekDays = it.toMutableSet() },
            { reminderMonthDays = it.toMutableSet() },
            { reminderYearMonth = it },
            { reminderYearDay = it },
            { reminderAdvanceDays = it },
            { reminderTimeText = it },
            { reminderSettingsFollowUp = null },
            {
                // The date is taken from the form for any type, converted from local time to epoch
                // millis in the device's zone.
                val reminderDate = reminderDateTime?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
                // 间隔提醒：月、年以负数表示，其余单位换算为毫秒
                val reminderInterval = if (reminderType == 2) {
                    // Intervals are saved in the encoding formatReminderTime reads. Minute, hour,
                    // day and week become milliseconds ("3" with 小时 gives 10,800,000), months
                    // become -count and years -2 per year ("3" with 年 gives -6). Unparseable text
                    // becomes 0 for time units but 1 for months and years, and an unknown unit
                    // saves 0.
                    when (reminderIntervalUnit) {
                        "分钟" -> (reminderIntervalText.toLongOrNull() ?: 0L) * 60000
                        "小时" -> (reminderIntervalText.toLongOrNull() ?: 0L) * 3600000
                        "天" -> (reminderIntervalText.toLongOrNull() ?: 0L) * 86400000
                        "周" -> (reminderIntervalText.toLongOrNull() ?: 0L) * 7 * 86400000
                        "月" -> (reminderIntervalText.toLongOrNull() ?: 1L) * -1
                        "年" -> (reminderIntervalText.toLongOrNull() ?: 1L) * -2
                        else -> 0L
                    }
                } else {
                    // Types other than the interval type store no interval.
                    null
                }
                // Fields that belong to other types are set to null, isNotified is reset to false,
                // and reminderEnabled is true for any type above zero. The time text is stored for
                // every type.
                noteViewModel.updateFollowUpReminder(
                    followUpForReminder.copy(
                        reminderDate = reminderDate,
                        isNotified = false,
                        reminderType = reminderType,
                        reminderInterval = reminderInterval,
                        reminderIntervalUnit = if (reminderType == 2) reminderIntervalUnit else null,
                        reminderWeekDays = if (reminderType == 3) reminderWeekDays.sorted().joinToString(",") else null,
                        reminderMonthDays = if (reminderType == 4) reminderMonthDays.sorted().joinToString(",") else null,
                        reminderYearMonth = if (reminderType == 5) reminderYearMonth else null,
                        reminderYearDay = if (reminderType == 5) reminderYearDay else null,
                        reminderAdvanceDays = if (reminderType == 5) reminderAdvanceDays else null,
                        reminderTime = reminderTimeText,
                        reminderEnabled = reminderType > 0
                    )
                )
                // Reloads so the card's label shows the saved reminder, then closes the dialog.
                refreshTick++
                reminderSettingsFollowUp = null
            },
            showReminderDatePicker,
            showReminderTimePicker,
            reminderDateInput,
            reminderTimeInput,
            reminderPickerDateTime,
            { showReminderDatePicker = it },
            { showReminderTimePicker = it },
            { reminderDateInput = it },
            { reminderTimeInput = it },
            { reminderPickerDateTime = it }
        )
    }

    // Confirming deletes by id and leaves the screen at once through onBack, so the not-found
    // placeholder is never shown for this deletion.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    noteViewModel.deleteNote(noteId)
                    showDeleteDialog = false
                    onBack()
                }) {
                    Text(text = "删除", color = Color(0xFFF44336))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(text = "取消")
                }
            },
            title = { Text(text = "删除笔记") },
            text = { Text(text = "确定要删除这条笔记吗？") }
        )
    }

    // Follow-up deletion is confirmed first and then reloads the list through refreshTick.
    val followUpToDelete = deletingFollowUp
    if (followUpToDelete != null) {
        AlertDialog(
            onDismissRequest = { deletingFollowUp = null },
            confirmButton = {
                TextButton(onClick = {
                    noteViewModel.deleteFollowUp(followUpToDelete)
                    deletingFollowUp = null
                    refreshTick++
                }) {
                    Text(text = "删除", color = Color(0xFFF44336))
                }
            },
            dismissButton = {
                TextButton(onClick = { deletingFollowUp = null }) {
                    Text(text = "取消")
                }
            },
            title = { Text(text = "确认删除", fontSize = 16.sp) },
            text = { Text(text = "确定要删除此跟进内容吗？删除后无法恢复。", fontSize = 14.sp) }
        )
    }

    // Both times are stored as epoch millis and formatted with the default locale and time zone.
    if (showNoteInfoDialog) {
        AlertDialog(
            onDismissRequest = { showNoteInfoDialog = false },
            confirmButton = {
                TextButton(onClick = { showNoteInfoDialog = false }) {
                    Text(text = "关闭")
                }
            },
            title = { Text(text = "笔记信息") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    TimeInfoRow(
                        "创建时间",
                        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(note.createdAt))
                    )
                    TimeInfoRow(
                        "更新时间",
                        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(note.updatedAt))
                    )
                }
            }
        )
    }

    if (showNoteReminderDialog) {
        // Closing the note-level reminder dialog always reloads, so the top-bar icon reflects any
        // change.
        NoteReminderDialog(note, noteViewModel) {
            showNoteReminderDialog = false
            refreshTick++
        }
    }

    val followUpForComment = commentFollowUp
    if (followUpForComment != null) {
        AlertDialog(
            onDismissRequest = { commentFollowUp = null },
            confirmButton = {
                TextButton(onClick = {
                    if (commentText.isNotBlank()) {
                        // Only non-blank text is added, trimmed. Blank text leaves the dialog open
                        // with nothing saved. After adding, the draft key is removed and
                        // commentRefreshTick reloads comments on expanded cards.
                        FollowUpCommentRepository.addComment(followUpForComment.id, commentText.trim())
                        commentDraftPrefs.edit().remove("followup_${followUpForComment.id}").apply()
                        commentText = ""
                        commentRefreshTick++
                        commentFollowUp = null
                    }
                }) {
                    Text(text = "添加")
                }
            },
            dismissButton = {
                TextButton(onClick = { commentFollowUp = null }) {
                    Text(text = "取消")
                }
            },
            title = { Text(text = "添加评论", fontSize = 16.sp) },
            text = {
                OutlinedTextField(
                    value = commentText,
                    onValueChange = { commentText = it },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }

    val commentPair = editingComment
    if (commentPair != null) {
        // Destructured so the dialog acts on the follow-up and comment captured when it was
        // opened.
        val (followUp, comment) = commentPair
        AlertDialog(
            onDismissRequest = { editingComment = null },
            confirmButton = {
                TextButton(onClick = {
                    if (commentText.isNotBlank()) {
                        // Saves a copy of the comment with the trimmed text, clears its draft and
                        // reloads comments. Blank text leaves the dialog open.
                        FollowUpCommentRepository.updateComment(comment.copy(content = commentText.trim()))
                        commentDraftPrefs.edit().remove("comment_${comment.id}").apply()
                        commentRefreshTick++
                        editingComment = null
                        commentText = ""
                    }
                }) {
                    Text(text = "保存")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("comment", comment.content))
                    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                    editingComment = null
                }) {
                    // This button copies the stored comment text, not the text being edited, and
                    // closes without clearing the draft, so the unsaved text returns next time.
                    Text(text = "复制")
                }
            },
            title = { Text(text = "编辑评论", fontSize = 16.sp) },
            text = {
                OutlinedTextField(
                    value = commentText,
                    onValueChange = { commentText = it },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
}
