/*
 * Shows a note's reminders in a full-height dialog and lets the user cancel, restore, delete or
 * add them. The list overload splits the given reminders into a pending tab and a history tab and
 * renders each one through ReminderItem. It holds the single reminder awaiting delete confirmation
 * in state, so one AlertDialog serves every row. ReminderItem works out each reminder's next due
 * time with the calculateNext functions, which read the device clock and default zone. The note
 * overload collects that note's reminders from NoteViewModel and keeps a NoteReminderData draft
 * while the settings dialog is open. On save it turns the draft into a NoteReminder whose comma
 * lists and encoded interval those functions later parse.
 */
package com.ralrevo.plus.ui.screens

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteReminder
import com.ralrevo.plus.utils.ReminderTextFormat
import com.ralrevo.plus.viewmodel.NoteViewModel
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Reads the list it is given without editing it and sends every change through viewModel, so rows
 * change only when the caller passes a new list.
 */
@SuppressLint("UnrememberedMutableState")
@Composable
fun NoteReminderDialog(
    reminders: List<NoteReminder>,
    viewModel: NoteViewModel,
    onDismiss: () -> Unit,
    onCreateReminder: () -> Unit
) {
    // The two filters are exact complements, so each reminder lands in one tab only. A reminder
    // counts as pending only when it is active and not yet reminded; a reminder that is inactive,
    // reminded or both goes to history.
    val activeReminders = reminders.filter { it.isActiveReminder && !it.isReminded }
    val history = reminders.filter { !it.isActiveReminder || it.isReminded }
    // 0 is the pending tab and 1 the history tab. The indicator below indexes tabPositions with
    // this value, so it must stay within the two tabs.
    var selectedTab by remember { mutableStateOf(0) }
    
    // 删除提醒确认对话框的状态
    var deleteReminderConfirm by remember { mutableStateOf<NoteReminder?>(null) }

    // Read again on every recomposition from the device clock and default zone; the header title
    // shows the current year and month.
    val currentDate = java.time.LocalDate.now()
    val monthTitle = currentDate.format(java.time.format.DateTimeFormatter.ofPattern("yyyy年M月"))

    // 删除提醒确认对话框
    deleteReminderConfirm?.let { reminderToDelete ->
        AlertDialog(
            onDismissRequest = {
                deleteReminderConfirm = null
            },
            title = { Text("确认删除") },
            text = { Text("确定要删除这个提醒吗？删除后无法恢复。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteReminder(reminderToDelete)
                        deleteReminderConfirm = null
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = androidx.compose.ui.graphics.Color(0xFFE53935)
                    )
                ) {
                    // Confirming deletes the reminder first and then clears the pending reminder
                    // so the dialog closes. Dismissing or cancelling only clears it and leaves the
                    // reminder in place.
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    deleteReminderConfirm = null
                }) {
                    Text("取消")
                }
            }
        )
    }

    // usePlatformDefaultWidth = false lets the card size itself to 95% of the window width and 90%
    // of its height instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.9f),
            shape = RoundedCornerShape(20.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 10.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
            ) {
                // Top Header
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Icon(Icons.Default.ArrowDropDown, "Month", Modifier.rotate(90f))
                    Text(text = monthTitle, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Row {
                        Icon(Icons.Default.ArrowDropDown, "Down", Modifier.size(24.dp).padding(2.dp))
                        Spacer(Modifier.width(16.dp))
                        Icon(Icons.Default.ArrowDropDown, "Up", Modifier.size(24.dp).padding(2.dp))
                        Spacer(Modifier.width(16.dp))
                        // The add icon hands off to onCreateReminder, which the note overload uses
                        // to seed a draft and open the settings dialog.
                        Icon(Icons.Default.Add, "新建提醒", Modifier.size(24.dp).clickable(onClick = onCreateReminder))
                    }
                }

                // Tabs
                TabRow(
                    selectedTabIndex = selectedTab,
                    containerColor = Color.White,
                    indicator = { tabPositions ->
                        TabRowDefaults.SecondaryIndicator(
                            Modifier.tabIndicatorOffset(tabPositions[selectedTab]),
                            color = Color(0xFFD32F2F)
                        )
                    }
                ) {
                    // Selecting a tab only changes selectedTab; both filtered lists are already
                    // computed above, so switching tabs needs no new data.
                    Tab(
                        selected = selectedTab == 0,
                        onClick = { selectedTab = 0 },
                        text = { Text("提醒", fontWeight = if (selectedTab == 0) FontWeight.Bold else FontWeight.Normal) },
                        selectedContentColor = Color(0xFFD32F2F),
                        unselectedContentColor = Color.Gray
                    )
                    Tab(
                        selected = selectedTab == 1,
                        onClick = { selectedTab = 1 },
                        text = { Text("历史", fontWeight = if (selectedTab == 1) FontWeight.Bold else FontWeight.Normal) },
                        selectedContentColor = Color(0xFFD32F2F),
                        unselectedContentColor = Color.Gray
                    )
                }

                Divider(color = Color.LightGray, thickness = 0.5.dp)

                // Content
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The enclosing Box takes weight(1f) in the column, so whichever list or empty
                    // message is shown fills the height left under the header and tabs, and each
                    // list scrolls within it.
                    if (selectedTab == 0) {
                        // Active Reminders
                        if (activeReminders.isEmpty()) {
                            Column(
                                modifier = Modifier.fillMaxSize().padding(32.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Shown whenever no reminder is both active and unreminded, even
                                // if history has entries.
                                Text("全部受理完毕", color = Color.Black, style = MaterialTheme.typography.titleMedium)
                                Text("赶快加一个新提醒吧", color = Color.Gray, modifier = Modifier.padding(top=8.dp))
                            }
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Every row gets the same setter, so tapping delete in any row
                                // only stores that reminder, and the one AlertDialog above asks
                                // for confirmation.
                                items(activeReminders) { reminder ->
                                    ReminderItem(reminder, viewModel, deleteReminderConfirm) { deleteReminderConfirm = it }
                                }
                            }
                        }
                    } else {
                        // History
                        if (history.isEmpty()) {
                            Column(
                                modifier = Modifier.fillMaxSize().padding(32.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text("暂无记录", color = Color.Gray)
                            }
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // History rows use the same ReminderItem. An inactive reminder
                                // here offers restore, while one that was reminded but is still
                                // active still offers cancel.
                                items(history) { reminder ->
                                    ReminderItem(reminder, viewModel, deleteReminderConfirm) { deleteReminderConfirm = it }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one card per reminder: works out when it next fires, derives a status from the reminded
 * and active flags plus that time, and offers an active toggle and a delete request. The delete
 * itself is left to the caller's confirmation dialog.
 */
@Composable
private fun ReminderItem(
    reminder: NoteReminder,
    viewModel: NoteViewModel,
    deleteReminderConfirm: NoteReminder?,
    onDeleteReminderConfirmChange: (NoteReminder?) -> Unit
) {
    // 计算下次提醒时间
    val nextReminderTime = when (reminder.reminderType) {
        // An interval reminder needs both its start date and its stored interval; if either is
        // missing it shows the start date. If the unit is anything other than "月" or "年" and the
        // interval is not positive, calculateNextIntervalTime returns null. No time is then shown
        // and the reminder never counts as expired.
        2 -> { // 间隔提醒
            if (reminder.reminderDate != null && reminder.reminderInterval != null) {
                calculateNextIntervalTime(
                    reminder.reminderDate,
                    reminder.reminderInterval,
                    reminder.reminderIntervalUnit
                )
            } else {
                reminder.reminderDate
            }
        }
        // The weekly, monthly and yearly calculators return null when the time of day is missing
        // or unparseable, or when no valid day or month is stored. In those cases the raw
        // reminderDate is shown instead.
        3 -> { // 每周提醒
            calculateNextWeeklyReminderTime(reminder.reminderWeekDays, reminder.reminderTime)
                ?: reminder.reminderDate
        }
        4 -> { // 每月提醒
            calculateNextMonthlyReminderTime(reminder.reminderMonthDays, reminder.reminderTime)
                ?: reminder.reminderDate
        }
        5 -> { // 每年提醒
            calculateNextYearlyReminderTime(
                reminder.reminderYearMonth,
                reminder.reminderYearDay,
                reminder.reminderTime,
                reminder.reminderYearStartYear
            ) ?: reminder.reminderDate
        }
        else -> reminder.reminderDate
    }
    // When types 2 to 5 succeed, they give a time after now. Only a fallback to reminderDate, or a
    // single or unknown type, can therefore be expired. For example, a single reminder due an hour
    // ago has a nextReminderTime below currentTimeMillis and counts as expired.
    val isExpired = nextReminderTime != null && nextReminderTime < System.currentTimeMillis()
    
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = androidx.compose.foundation.BorderStroke(0.5.dp, Color.LightGray),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(12.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Type Text
                val typeText = when(reminder.reminderType) {
                    // Type codes match the when branches above; any other code, including 0, reads
                    // as no reminder.
                    1 -> "单次提醒"
                    2 -> "间隔提醒"
                    3 -> "每周提醒"
                    4 -> "每月提醒"
                    5 -> "每年提醒"
                    else -> "不提醒"
                }
                Text(
                    typeText,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold
                )
                
                // 显示提醒状态
                val statusText = if (reminder.isReminded) {
                    "已提醒"
                } else if (!reminder.isActiveReminder) {
                    "已取消"
                } else if (isExpired) {
                    "已过期"
                } else {
                    "待提醒"
                }
                // The status checks and the colours below run in the same fixed order. Reminded
                // beats cancelled and cancelled beats expired, so a reminded reminder that is also
                // past due still shows as reminded, in grey.
                Text(
                    statusText,
                    style = MaterialTheme.typography.bodySmall,
                    color = when {
                        reminder.isReminded -> Color(0xFF999999)
                        !reminder.isActiveReminder -> Color(0xFFFF9800)
                        isExpired -> Color(0xFF999999)
                        else -> Color(0xFF4CAF50)
                    }
                )
            }
            
            // Null and non-positive times are skipped, so a reminder with no usable date shows no
            // time line.
            if (nextReminderTime != null && nextReminderTime > 0) {
                Text(
                    text = "提醒时间：${formatDateTime(nextReminderTime)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF666666)
                )
            }
            
            // 间隔提醒显示间隔信息
            if (reminder.reminderType == 2 && reminder.reminderInterval != null) {
                // The condition has already checked reminderInterval for null. The stored value is
                // the encoded interval from reminderIntervalValue, passed with its unit to
                // ReminderTextFormat for display.
                Text(
                    text = "间隔：${ReminderTextFormat.formatIntervalText(reminder.reminderInterval!!, reminder.reminderIntervalUnit)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF666666)
                )
            }
            
            // 显示提醒时刻
            if (reminder.reminderTime != null) {
                // Shows the stored time-of-day string as is, whether or not parseReminderTime
                // could read it.
                Text(
                    text = "提醒时刻：${reminder.reminderTime}",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF666666)
                )
            }
            
            // Action Buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // The toggle saves a copy with only isActiveReminder flipped and leaves isReminded
                // alone, so restoring a reminder that has already fired keeps it in history.
                if (reminder.isActiveReminder) {
                    TextButton(onClick = { 
                        viewModel.updateReminder(reminder.copy(isActiveReminder = false)) 
                    }) {
                        Text("取消", color = MaterialTheme.colorScheme.primary)
                    }
                } else {
                    TextButton(onClick = { 
                         viewModel.updateReminder(reminder.copy(isActiveReminder = true)) 
                    }) {
                        Text("恢复", color = MaterialTheme.colorScheme.primary)
                    }
                }
                // Only records this reminder as pending delete in the parent; nothing is removed
                // until the parent's confirm button calls deleteReminder.
                TextButton(
                    onClick = {
                        // 显示删除确认对话框
                        onDeleteReminderConfirmChange(reminder)
                    }
                ) {
                    Text("删除", color = Color(0xFFE53935))
                }
            }
        }
    }
}

/**
 * The note's reminder dialog: its reminders listed as pending or history, and a new one set up in
 * the settings dialog and saved for this note.
 */
@Composable
fun NoteReminderDialog(
    note: Note,
    sharedNoteViewModel: NoteViewModel,
    onDismiss: () -> Unit
) {
    // Keying remember on note.id keeps the same flow across recompositions and fetches a new one
    // only when the note changes; collectAsState then updates the list on each emission.
    val reminders by remember(note.id) { sharedNoteViewModel.getRemindersByNoteId(note.id) }.collectAsState()
    // Null while the settings dialog is closed. A non-null draft both opens the dialog and holds
    // every value chosen so far.
    var reminderData by remember { mutableStateOf<NoteReminderData?>(null) }
    // The list dialog is always composed. Its trailing lambda is the add action and only seeds a
    // fresh draft, which brings up the settings dialog on the next recomposition.
    NoteReminderDialog(reminders, sharedNoteViewModel, onDismiss) {
        reminderData = NoteReminderData(1, LocalDateTime.now(), "", "小时", emptySet(), emptySet(), null, null, null, "09:00")
    }
    // Returning here leaves the settings dialog and the picker state below out of composition.
    // When the draft is cleared, those remembered values are dropped, so each new draft starts
    // with the pickers closed.
    val data = reminderData ?: return
    var showDatePicker by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }
    var datePickerType by remember { mutableStateOf("") }
    var timePickerType by remember { mutableStateOf("") }
    // The picker flags, picker kinds and temporary date-time are kept here and passed with their
    // setters to the settings dialog.
    var tempReminderDateTime by remember { mutableStateOf<LocalDateTime?>(null) }
    // Each field setter replaces the whole draft with a copy of data that changes one field. The
    // cancel callback clears the draft to close the dialog.
    NoteReminderSettingsDialog(
        data.reminderType, data.reminderDateTime, data.reminderInterval, data.reminderIntervalUnit,
        data.selectedWeekDays, data.selectedMonthDays, data.selectedYearMonth, data.selectedYearDay,
        data.selectedYearStartYear, data.reminderTime,
        { reminderData = data.copy(reminderType = it) },
        { reminderData = data.copy(reminderDateTime = it) },
        { reminderData = data.copy(reminderInterval = it) },
        { reminderData = data.copy(reminderIntervalUnit = it) },
        { reminderData = data.copy(selectedWeekDays = it) },
        { reminderData = data.copy(selectedMonthDays = it) },
        { reminderData = data.copy(selectedYearMonth = it) },
        { reminderData = data.copy(selectedYearDay = it) },
        { reminderData = data.copy(selectedYearStartYear = it) },
        { reminderData = data.copy(reminderTime = it) },
        { reminderData = null },
        {
            // Type 0 (不提醒) saves nothing. Only the fields of the chosen type are stored.
            val type = data.reminderType
            if (type > 0) {
                // The date-time is converted to epoch milliseconds in the device's zone. The
                // weekday and month-day sets are sorted and comma-joined, the form that
                // calculateNextWeeklyReminderTime and calculateNextMonthlyReminderTime split
                // apart. reminderTime is stored for every type.
                sharedNoteViewModel.addReminder(
                    NoteReminder(
                        noteId = note.id,
                        reminderDate = data.reminderDateTime?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli(),
                        reminderType = type,
                        reminderInterval = reminderIntervalValue(type, data.reminderInterval, data.reminderIntervalUnit),
                        reminderIntervalUnit = if (type == 2) data.reminderIntervalUnit else null,
                        reminderWeekDays = if (type == 3) data.selectedWeekDays.sorted().joinToString(",") else null,
                        reminderMonthDays = if (type == 4) data.selectedMonthDays.sorted().joinToString(",") else null,
                        reminderYearMonth = if (type == 5) data.selectedYearMonth else null,
                        reminderYearDay = if (type == 5) data.selectedYearDay else null,
                        reminderYearStartYear = if (type == 5) data.selectedYearStartYear else null,
                        reminderTime = data.reminderTime
                    )
                )
            }
            // Runs on every save, including type 0, so the settings dialog always closes after
            // saving.
            reminderData = null
        },
        showDatePicker, showTimePicker, datePickerType, timePickerType, tempReminderDateTime,
        { showDatePicker = it },
        { showTimePicker = it },
        { datePickerType = it },
        { timePickerType = it },
        { tempReminderDateTime = it }
    )
}

/**
 * Interval reminders store minutes, hours, days and weeks as milliseconds, months as a negative
 * count and years as a negative count of two units each: "3" 周 gives 1814400000, "2" 年 gives -4.
 * Other types store no interval.
 */
internal fun reminderIntervalValue(reminderType: Int, text: String, unit: String): Long? {
    // Empty or non-numeric text counts as 0 for the millisecond units but as 1 for months and
    // years. So "" with "月" gives -1, while "" with "分钟" gives 0; an unknown unit also gives 0.
    // For example, "2" 小时 gives 7200000.
    if (reminderType != 2) return null
    return when (unit) {
        "分钟" -> (text.toLongOrNull() ?: 0L) * 60000
        "小时" -> (text.toLongOrNull() ?: 0L) * 3600000
        "天" -> (text.toLongOrNull() ?: 0L) * 86400000
        "周" -> (text.toLongOrNull() ?: 0L) * 7 * 86400000
        "月" -> (text.toLongOrNull() ?: 1L) * -1
        "年" -> (text.toLongOrNull() ?: 1L) * -2
        else -> 0L
    }
}

/** Epoch milliseconds as "yyyy-MM-dd HH:mm" in the device's zone. */
internal fun formatDateTime(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

/**
 * Uses the device's current default zone, as do toMillis and the calculators below, so all results
 * follow a change of zone.
 */
private fun Long.toLocalDateTime(): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault())

private fun LocalDateTime.toMillis(): Long = atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * Null, or text LocalTime cannot parse such as "9:00" without a leading zero, gives null instead
 * of throwing; "09:00" parses.
 */
private fun parseReminderTime(time: String?): LocalTime? = runCatching { LocalTime.parse(time) }.getOrNull()

/**
 * The first time after now reached from start in steps of interval: milliseconds, or whole months
 * ("月", negative count) and years ("年", negative count of two units each).
 */
internal fun calculateNextIntervalTime(start: Long, interval: Long, unit: String?): Long? {
    // A start still in the future is itself the next time, whatever the interval or unit.
    val now = System.currentTimeMillis()
    if (start > now) return start
    // Any unit other than "月" or "年", including null, takes the millisecond branch. With start
    // 1000, interval 300 and now 1750, start plus (750 / 300 + 1) * 300 gives 1900; now exactly
    // 1900 gives 2200, because integer division plus one lands strictly past now. A non-positive
    // interval there returns null.
    return when (unit) {
        "月", "年" -> {
            // For months the count is the absolute interval, at least 1. For years the absolute
            // value is halved, kept at least 1, then multiplied by 12, so -4 gives 24 months and
            // -1 gives 12.
            val months = if (unit == "月") Math.abs(interval).coerceAtLeast(1) else (Math.abs(interval) / 2).coerceAtLeast(1) * 12
            val first = start.toLocalDateTime()
            // Counted from the first date, so a 31st keeps coming back in the long months.
            var steps = months
            // Loops until the candidate passes now, one iteration per period elapsed since start.
            // A candidate equal to now keeps looping, so the result is strictly after now.
            while (first.plusMonths(steps).toMillis() <= now) steps += months
            first.plusMonths(steps).toMillis()
        }
        else -> if (interval <= 0) null else start + ((now - start) / interval + 1) * interval
    }
}

/** The next of the given weekdays ("1".."7", Monday first) at time, after now. */
internal fun calculateNextWeeklyReminderTime(weekDays: String?, time: String?): Long? {
    // Days are split from the comma list and trimmed, and anything non-numeric or outside 1..7 is
    // dropped, so "1, 3,x,9" keeps 1 and 3.
    val at = parseReminderTime(time) ?: return null
    val days = weekDays?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.filter { it in 1..7 }.orEmpty()
    if (days.isEmpty()) return null
    val now = LocalDateTime.now()
    // Offsets 0 to 7 cover today and the same weekday a week later. Even when the only chosen day
    // is today and its time has passed, offset 7 still matches, so first always finds a result.
    return (0L..7L).map { now.toLocalDate().plusDays(it).atTime(at) }
        .first { it.isAfter(now) && it.dayOfWeek in days.map { d -> DayOfWeek.of(d) } }.toMillis()
}

/** The next of the given days of the month at time, after now; a day past a month's end is its last day. */
internal fun calculateNextMonthlyReminderTime(monthDays: String?, time: String?): Long? {
    val at = parseReminderTime(time) ?: return null
    // Same parsing as the weekly list, but keeping values in 1..31.
    val days = monthDays?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.filter { it in 1..31 }.orEmpty()
    if (days.isEmpty()) return null
    val now = LocalDateTime.now()
    // Only this month and next are tried. Every candidate in next month lies after now, so at
    // least one valid day always gives a result. A 31 becomes the 30th in a 30-day month and the
    // 28th or 29th in February, and minOrNull picks the earliest future candidate.
    val thisMonth = now.toLocalDate().withDayOfMonth(1)
    return (0L..1L).flatMap { m ->
        val month = thisMonth.plusMonths(m)
        days.map { month.withDayOfMonth(minOf(it, month.lengthOfMonth())).atTime(at) }
    }.filter { it.isAfter(now) }.minOrNull()?.toMillis()
}

/** The next month/day at time, after now and not before startYear. */
internal fun calculateNextYearlyReminderTime(month: Int?, day: Int?, time: String?, startYear: Int?): Long? {
    // A missing month or day, or an unreadable time, gives null.
    if (month == null || day == null) return null
    val at = parseReminderTime(time) ?: return null
    val now = LocalDateTime.now()
    // Starts from the later of this year and startYear, so a future start year skips earlier years
    // even if this year's date is still ahead.
    var year = maxOf(now.year, startYear ?: now.year)
    while (true) {
        // The day is clamped to the month's length, so the 29th of February falls on the 28th in
        // other years. LocalDate.of throws for a month outside 1..12.
        val date = LocalDate.of(year, month, 1).let { it.withDayOfMonth(minOf(day, it.lengthOfMonth())) }
        val candidate = date.atTime(at)
        // Returns within two passes: the starting year's date if it is still ahead, otherwise the
        // next year's, which is always after now.
        if (candidate.isAfter(now)) return candidate.toMillis()
        year++
    }
}
