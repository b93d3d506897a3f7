package com.ralrevo.plus.ui.screens

import android.annotation.SuppressLint
import androidx.compose.foundation.background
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

import com.ralrevo.plus.data.model.NoteReminder
import com.ralrevo.plus.utils.ReminderTextFormat
import com.ralrevo.plus.viewmodel.NoteViewModel

/**
 * The delete-confirmation state is kept here, so one dialog serves the items in both tabs.
 */
@SuppressLint("UnrememberedMutableState")
@Composable
fun NoteReminderDialog(
    reminders: List<NoteReminder>,
    viewModel: NoteViewModel,
    onDismiss: () -> Unit,
    onCreateReminder: () -> Unit
) {
    // A reminder is pending only while it is active and not yet fired. The condition on the next
    // line is the exact negation, so every reminder lands in exactly one of the two tabs.
    val activeReminders = reminders.filter { it.isActiveReminder && !it.isReminded }
    // Holds cancelled reminders and fired ones, including fired reminders that are still marked
    // active.
    val history = reminders.filter { !it.isActiveReminder || it.isReminded }
    // 0 is the reminders tab and 1 is the history tab. The value also indexes tabPositions for the
    // indicator, so it must stay within the two tabs.
    var selectedTab by remember { mutableStateOf(0) }
    
    // 删除提醒确认对话框的状态
    var deleteReminderConfirm by remember { mutableStateOf<NoteReminder?>(null) }

    // The date is read again on every recomposition. With the pattern below, the month is not
    // zero-padded, so month 3 renders as "3月".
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
                        viewModel.deleteReminder(
                            reminderId = reminderToDelete.id,
                            onSuccess = { 
                                deleteReminderConfirm = null
                                android.util.Log.d("NotebookScreen", "删除提醒成功: ${reminderToDelete.id}")
                            },
                            onError = { errorMsg -> 
                                deleteReminderConfirm = null
                                android.util.Log.e("NotebookScreen", "删除提醒失败: $errorMsg")
                            }
                        )
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = androidx.compose.ui.graphics.Color(0xFFE53935)
                    )
                ) {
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

    // usePlatformDefaultWidth = false lifts the platform's dialog width cap. Without it, the
    // card's 95% width would be clipped.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The card takes 95% of the window width and 90% of its height. The content box below gets
        // whatever height the header, tabs and divider leave.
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
                    // The icon is rotated 90 degrees to point sideways. None of the header icons
                    // has a click handler.
                    Icon(Icons.Default.ArrowDropDown, "Month", Modifier.rotate(90f))
                    Text(text = monthTitle, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Row {
                        Icon(Icons.Default.ArrowDropDown, "Down", Modifier.size(24.dp).padding(2.dp))
                        Spacer(Modifier.width(16.dp))
                        Icon(Icons.Default.ArrowDropDown, "Up", Modifier.size(24.dp).padding(2.dp))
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
                    if (selectedTab == 0) {
                        // Active Reminders
                        if (activeReminders.isEmpty()) {
                            // This empty state shows only when no reminder is both active and
                            // unfired.
                            Column(
                                modifier = Modifier.fillMaxSize().padding(32.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text("全部受理完毕", color = Color.Black, style = MaterialTheme.typography.titleMedium)
                                Text("赶快加一个新提醒吧", color = Color.Gray, modifier = Modifier.padding(top=8.dp))
                            }
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // The callback writes the shared confirmation state. Passing a
                                // reminder opens the dialog for that reminder.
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
                                // History items use the same card and dialog wiring as pending
                                // ones.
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
 * Draws one reminder card. It works out the next trigger time by type, shows a status, and offers
 * cancel/restore and delete.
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
        // Type codes are 2 for interval, 3 for weekly, 4 for monthly and 5 for yearly. Every other
        // code, including 1, uses reminderDate unchanged.
        2 -> { // 间隔提醒
            // The interval calculation needs both a start date and an interval. If either is
            // missing, the stored date is shown as is.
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
        3 -> { // 每周提醒
            // If the weekly calculator returns null, the stored reminderDate is used. The monthly
            // and yearly branches fall back the same way.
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
    // Times are compared as epoch milliseconds. A null next time never counts as expired.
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
                    // Uses the same type codes as the time calculation above. An unknown code is
                    // labelled as not reminding.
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
            
            // A time of zero or less is not printed, although the check above can still count it
            // as expired.
            if (nextReminderTime != null && nextReminderTime > 0) {
                Text(
                    text = "提醒时间：${formatDateTime(nextReminderTime)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF666666)
                )
            }
            
            // 间隔提醒显示间隔信息
            if (reminder.reminderType == 2 && reminder.reminderInterval != null) {
                // Shown only for interval reminders that have an interval. The unit is passed
                // along for formatting and may be null.
                Text(
                    text = "间隔：${ReminderTextFormat.formatIntervalText(reminder.reminderInterval!!, reminder.reminderIntervalUnit)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF666666)
                )
            }
            
            // 显示提醒时刻
            if (reminder.reminderTime != null) {
                // Prints the stored time of day exactly as stored, with no formatting.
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
                // Toggling copies the reminder with only isActiveReminder flipped. isReminded is
                // unchanged, so restoring a fired reminder keeps it in the history tab.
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
                // Only opens the confirmation dialog. Nothing is deleted until the user confirms
                // there.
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
