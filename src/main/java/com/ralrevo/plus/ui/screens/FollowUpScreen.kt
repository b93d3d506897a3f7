/*
 * Shows one contact's follow-up records and a dialog for adding a new record with an optional
 * reminder. FollowUpScreen collects the contact's follow-ups from FollowUpViewModel and the
 * contact from ContactViewModel. It keeps every dialog field in local remembered state and hands
 * the values to createFollowUpWithReminder only when the confirm button is pressed. Each list row
 * is drawn by FollowUpItemCard, which shares one MutableState holder with the screen, so tapping a
 * row opens the screen's action dialog; from there the user can cancel or reactivate a reminder,
 * or go on to the delete confirmation. FollowUpItem is a separate card that formats the follow-up
 * time and a reminder summary for each reminder type, and each private function at the end reads
 * or writes one state holder.
 */
package com.ralrevo.plus.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.utils.ActivationManager
import com.ralrevo.plus.utils.ReminderPrefs
import com.ralrevo.plus.utils.ReminderTextFormat
import com.ralrevo.plus.viewmodel.ContactViewModel
import com.ralrevo.plus.viewmodel.FollowUpViewModel
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar

/**
 * Composable entry for a contact's follow-up page. Both view models default to instances built by
 * their factories with the current context, and callers can pass their own instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowUpScreen(
    contactId: Int,
    onBack: () -> Unit,
    viewModel: FollowUpViewModel = viewModel(factory = FollowUpViewModel.Factory(LocalContext.current)),
    contactViewModel: ContactViewModel = viewModel(factory = ContactViewModel.Factory(LocalContext.current))
) {
    // Captured once, so the toast calls and the ReminderPrefs reads below all use the same
    // context.
    val context = LocalContext.current
    // The collected list decides between the empty placeholder and the lazy list, and each new
    // emission recomposes the screen.
    val followUps by viewModel.getFollowUpsByContact(contactId).collectAsState()
    val contact by contactViewModel.selectedContact.collectAsState()

    LaunchedEffect(followUps) {
    }
    
    // Keyed on contactId, so the contact is loaded again only when the screen is shown for a
    // different id, not on every recomposition.
    LaunchedEffect(contactId) {
        contactViewModel.loadContact(contactId)
    }
    
    // Until loadContact fills selectedContact, or if it stays null, the title falls back to the
    // generic word for contact.
    val name = contact?.name ?: "联系人"
    // Drives the add dialog: the bottom button sets it, and only resetReminderState clears it.
    var showAddDialog by remember { mutableStateOf(false) }
    var followUpContent by remember { mutableStateOf("") }
    // Free text typed in the dialog, used as the single reminder time or the interval start time.
    // It is passed on as typed, and this screen does not check it against the yyyy-MM-dd HH:mm
    // hint.
    var reminderDate by remember { mutableStateOf("") }
    
    

    // Holds the record that is waiting for delete confirmation; null means the delete dialog is
    // hidden.
    var showDeleteDialog by remember { mutableStateOf<FollowUp?>(null) }
    // Kept as a raw holder, not only a delegate, so the same object can be handed to every
    // FollowUpItemCard. The delegate on the next line reads and writes this same holder, so a
    // card's write opens the action dialog here.
    val showActionDialogState = remember { mutableStateOf<FollowUp?>(null) }
    var showActionDialog by showActionDialogState
    // 新提醒相关state变量
    var reminderType by remember { mutableStateOf(0) } // 0:无提醒 1:单次提醒 2:间隔提醒 3:每周提醒 4:每月提醒
    // Holds digits only, because the interval field filters out every other character, but it can
    // still be an empty string.
    var reminderInterval by remember { mutableStateOf("") } // 间隔提醒的间隔数值（单次提醒时无效）
    var reminderIntervalUnit by remember { mutableStateOf("分钟") } // 间隔提醒的时间单位
    var intervalCount by remember { mutableStateOf(1) }
    // Defaults to Monday only. Every chip tap replaces it with a new set instead of changing it in
    // place, because only assigning the state's value tells Compose to recompose.
    var selectedWeekDays by remember { mutableStateOf<Set<Int>>(mutableSetOf(1)) } // 选中的星期（1=周一 … 7=周日）
    var intervalUnitIndex by remember { mutableStateOf(1) }
    // Follows the same pattern as the week days, with values 1..31 from the month chips and day 1
    // selected by default.
    var selectedMonthDays by remember { mutableStateOf<Set<Int>>(mutableSetOf(1)) } // 选中的每月日期列表
    // Wrapped in remember, so the preference is read once when the screen enters composition and
    // again on each reset, not on every recomposition.
    var reminderTime by remember { mutableStateOf(ReminderPrefs.getFollowUpDefaultTime(context)) } // 默认值取自 ReminderPrefs
    // 标签页状态：0=记录详情，1=跟进
    var selectedTab by remember { mutableStateOf(0) }
    // The position of each label is the value stored in selectedTab.
    val tabItems = listOf("记录详情", "跟进")

    // The tab strip lives in topBar, so it stays fixed above the scrolling list, and the add
    // button stays pinned in bottomBar.
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { Text(name) },
                    navigationIcon = {
                        IconButton(onClick = {
                            onBack()
                        }) {
                            Text("<")
                        }
                    }
                )
                // Custom tab strip in which each label gets an equal share of the width through
                // weight(1f).
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF5F5F5)),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    tabItems.forEachIndexed { idx, label ->
                        val selected = selectedTab == idx
                        // The whole cell is the click target. clip comes before background, so the
                        // white fill of the selected tab gets rounded corners.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 8.dp, vertical = 12.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(if (selected) Color.White else Color.Transparent)
                                .clickable { selectedTab = idx },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = label,
                                color = if (selected) Color(0xFF0052D9) else Color(0xFF999999),
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.padding(vertical = 8.dp)
                            )
                            // Underline for the selected tab: a 2dp bar pinned to the bottom of
                            // the cell, drawn over the label's area.
                            if (selected) {
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .fillMaxWidth()
                                        .height(2.dp)
                                        .background(Color(0xFF0052D9))
                                )
                            }
                        }
                    }
                }
            }
        },
        bottomBar = {
            Button(
                onClick = {
                    if (ActivationManager.isReadOnlyMode) {
                        // The flag is read again at click time. When it is set, the add dialog
                        // stays closed and a long toast says that the trial has ended and
                        // activation is needed.
                        Toast.makeText(context, "试用期已结束，请激活后再添加跟进记录", Toast.LENGTH_LONG).show()
                    } else {
                        // Only opens the dialog; nothing is saved until the dialog's confirm
                        // button is pressed.
                        showAddDialog = true
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                enabled = !ActivationManager.isReadOnlyMode,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE0E0E0)),
                contentPadding = PaddingValues(vertical = 12.dp)
            ) {
                Text("添加跟进记录", fontWeight = FontWeight.Bold)
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(Color(0xFFF5F5F5)),
            horizontalAlignment = Alignment.Start
        ) {
            // An empty list shows the centred placeholder instead of the LazyColumn.
            if (followUps.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无跟进记录", color = Color(0xFF999999), style = MaterialTheme.typography.bodyLarge)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keyed by id, so inserts and deletes keep each card bound to its own record
                    // instead of to a position in the list.
                    items(
                        items = followUps,
                        key = { it.id }
                    ) { item ->
                        FollowUpItemCard(
                            item = item,
                            showActionDialog = showActionDialogState
                        )
                    }
                }
            }
        }
    }
    
    // Composed outside the Scaffold. It appears whenever the flag is true and disappears when
    // resetReminderState clears it.
    if (showAddDialog) {
        // 关闭对话框并重置输入
        val resetReminderState = {
            showAddDialog = false
            followUpContent = ""
            reminderDate = ""
            reminderType = 0
            reminderInterval = ""
            reminderIntervalUnit = "分钟"
            intervalCount = 1
            intervalUnitIndex = 1
            selectedWeekDays = mutableSetOf(1)
            selectedMonthDays = mutableSetOf(1)
            reminderTime = ReminderPrefs.getFollowUpDefaultTime(context)
        }
        
        // Tapping outside the dialog or pressing back runs the same reset as cancel, so the dialog
        // always reopens with empty fields and the default time.
        AlertDialog(
            onDismissRequest = resetReminderState,
            confirmButton = {
                Button(
                    onClick = {
                        if (followUpContent.isNotBlank()) {
                            // Every reminder field is passed whatever reminderType is, including
                            // the defaults of types that were not chosen; with type 0, for
                            // example, reminderDate is still the empty string. How these values
                            // are combined is up to the view model.
                            viewModel.createFollowUpWithReminder(
                                contactId = contactId,
                                content = followUpContent,
                                reminderType = reminderType,
                                reminderDate = reminderDate,
                                reminderInterval = reminderInterval,
                                reminderIntervalUnit = reminderIntervalUnit,
                                selectedWeekDays = selectedWeekDays,
                                selectedMonthDays = selectedMonthDays,
                                reminderTime = reminderTime
                            )
                            // Runs after the create call, so the call receives the values before
                            // they are cleared.
                            resetReminderState()
                        }
                    },
                    enabled = followUpContent.isNotBlank()
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { resetReminderState() }) {
                    Text("取消")
                }
            },
            title = { Text("添加跟进记录") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // maxLines caps the field at five visible lines, and longer text scrolls
                    // inside the field.
                    OutlinedTextField(
                        value = followUpContent,
                        onValueChange = { followUpContent = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("跟进内容") },
                        maxLines = 5
                    )
                    
                    Spacer(modifier = Modifier.height(12.dp))
                    
                    // 跟进提醒设置
                    Text("提醒设置", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(8.dp))

                    // 提醒类型选择
                    var followUpTypeExpanded by remember { mutableStateOf(false) }
                    // The list order matches the reminderType codes: 0 none, 1 single, 2 interval,
                    // 3 weekly, 4 monthly.
                    val followUpTypeOptions = listOf("不提醒", "单次提醒", "间隔提醒", "每周提醒", "每月提醒")
                    // Used directly as a list index, so reminderType must stay within 0..4. Only
                    // the dropdown below and the reset assign it.
                    val followUpTypeIndex = reminderType
                    Box {
                        // Read-only field that shows the chosen type and anchors the dropdown; its
                        // arrow button opens the menu.
                        OutlinedTextField(
                            value = followUpTypeOptions[followUpTypeIndex],
                            onValueChange = {},
                            readOnly = true,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("提醒类型") },
                            trailingIcon = {
                                IconButton(onClick = { followUpTypeExpanded = true }) {
                                    Text("▼")
                                }
                            }
                        )
                        // Because the menu sits in the same Box as the field, it anchors to that
                        // box and opens under the field.
                        DropdownMenu(expanded = followUpTypeExpanded, onDismissRequest = { followUpTypeExpanded = false }) {
                            // Picking an item stores its position as the type code and closes the
                            // menu in the same click.
                            followUpTypeOptions.forEachIndexed { index, label ->
                                DropdownMenuItem(text = { Text(label) }, onClick = { reminderType = index; followUpTypeExpanded = false })
                            }
                        }
                    }

                    // Only the inputs for the chosen type are shown. Values entered for other
                    // types stay in state until the reset.
                    when (reminderType) {
                        1 -> {
                            // 单次提醒：输入提醒日期
                            Spacer(modifier = Modifier.height(8.dp))
                            // Single reminder: free text, with the expected yyyy-MM-dd HH:mm form
                            // shown only as a placeholder.
                            OutlinedTextField(
                                value = reminderDate,
                                onValueChange = { reminderDate = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("提醒时间") },
                                placeholder = { Text("yyyy-MM-dd HH:mm") },
                                singleLine = true
                            )
                        }
                        2 -> {
                            // 间隔提醒：开始日期 + 间隔数值 + 单位
                            Spacer(modifier = Modifier.height(8.dp))
                            // The interval reminder reuses reminderDate as its start time, so
                            // switching between types 1 and 2 keeps what was typed.
                            OutlinedTextField(
                                value = reminderDate,
                                onValueChange = { reminderDate = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("开始时间") },
                                placeholder = { Text("yyyy-MM-dd HH:mm") },
                                singleLine = true
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Non-digits are dropped as the user types; pasting 1a5, for
                                // example, stores 15. Signs and decimal points cannot be entered.
                                OutlinedTextField(
                                    value = reminderInterval,
                                    onValueChange = { raw ->
                                        reminderInterval = raw.filter { it.isDigit() }
                                    },
                                    modifier = Modifier.weight(1f),
                                    label = { Text("间隔") },
                                    singleLine = true
                                )
                                // Remembered inside the type-2 block, so the menu's open state is
                                // lost when another type is chosen and this block leaves
                                // composition.
                                var unitExpanded by remember { mutableStateOf(false) }
                                // The unit is stored as one of these labels, not as an index. The
                                // initial 分钟 matches the first entry.
                                val units = listOf("分钟", "小时", "天", "周", "月", "年")
                                Row(modifier = Modifier.weight(1f)) {
                                    Box(modifier = Modifier.fillMaxWidth()) {
                                        OutlinedTextField(
                                            value = reminderIntervalUnit,
                                            onValueChange = {},
                                            readOnly = true,
                                            modifier = Modifier.fillMaxWidth(),
                                            label = { Text("单位") },
                                            trailingIcon = {
                                                IconButton(onClick = { unitExpanded = true }) {
                                                    Text("▼")
                                                }
                                            }
                                        )
                                        DropdownMenu(expanded = unitExpanded, onDismissRequest = { unitExpanded = false }) {
                                            units.forEach { unit ->
                                                DropdownMenuItem(text = { Text(unit) }, onClick = { reminderIntervalUnit = unit; unitExpanded = false })
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        3 -> {
                            // 每周提醒：选择周几（可多选），前四天一行，后三天一行
                            Spacer(modifier = Modifier.height(8.dp))
                            // Each label's position plus one is its stored value, so Monday is 1
                            // and Sunday is 7, which matches FollowUpItem's lookup list.
                            val dayLabels = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
                            Text("选择提醒日", color = Color(0xFF666666), style = MaterialTheme.typography.bodySmall)
                            Spacer(modifier = Modifier.height(4.dp))
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // First row: take(4) yields Monday through Thursday, so
                                    // dayValue is index + 1, giving 1..4.
                                    dayLabels.take(4).forEachIndexed { index, label ->
                                        val dayValue = index + 1
                                        val selected = selectedWeekDays.contains(dayValue)
                                        // A tap removes a selected day or adds an unselected one,
                                        // building a new set each time.
                                        FilterChip(
                                            selected = selected,
                                            onClick = {
                                                selectedWeekDays = if (selected) (selectedWeekDays - dayValue).toMutableSet() else (selectedWeekDays + dayValue).toMutableSet()
                                            },
                                            label = { Text(label) },
                                            colors = FilterChipDefaults.filterChipColors(
                                                selectedContainerColor = Color(0xFF2196F3),
                                                selectedLabelColor = Color.White
                                            )
                                        )
                                    }
                                }
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Second row: drop(4) restarts the index at 0, so adding 5
                                    // maps Friday, Saturday and Sunday to 5, 6 and 7. Adding 1
                                    // would make them collide with the first row.
                                    dayLabels.drop(4).forEachIndexed { index, label ->
                                        val dayValue = index + 5
                                        val selected = selectedWeekDays.contains(dayValue)
                                        FilterChip(
                                            selected = selected,
                                            onClick = {
                                                selectedWeekDays = if (selected) (selectedWeekDays - dayValue).toMutableSet() else (selectedWeekDays + dayValue).toMutableSet()
                                            },
                                            label = { Text(label) },
                                            colors = FilterChipDefaults.filterChipColors(
                                                selectedContainerColor = Color(0xFF2196F3),
                                                selectedLabelColor = Color.White
                                            )
                                        )
                                    }
                                }
                            }
                            // This is only a hint; the confirm button looks at the content, not at
                            // this set.
                            if (selectedWeekDays.isEmpty()) {
                                Text("请至少选择一天", color = Color(0xFFF44336), style = MaterialTheme.typography.bodySmall)
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            // Time of day for weekly reminders, prefilled from ReminderPrefs.
                            // Typed text is passed on without a check against the HH:mm hint.
                            OutlinedTextField(
                                value = reminderTime,
                                onValueChange = { reminderTime = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("提醒时间") },
                                placeholder = { Text("HH:mm") },
                                singleLine = true
                            )
                        }
                        4 -> {
                            // 每月提醒：选择1-31号（可多选），一行显示，支持左右滑动
                            Spacer(modifier = Modifier.height(8.dp))
                            // A fixed list of 31 days, offered the same way for every month.
                            val dayOfMonthOptions = (1..31).toList()
                            Text("选择提醒日", color = Color(0xFF666666), style = MaterialTheme.typography.bodySmall)
                            Spacer(modifier = Modifier.height(4.dp))
                            // horizontalScroll lets the 31 chips sit in one row that is wider than
                            // the dialog.
                            Row(
                                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                dayOfMonthOptions.forEach { day ->
                                    val selected = selectedMonthDays.contains(day)
                                    // Toggles like the weekly chips, but the day number itself is
                                    // the stored value.
                                    FilterChip(
                                        selected = selected,
                                        onClick = {
                                            selectedMonthDays = if (selected) (selectedMonthDays - day).toMutableSet() else (selectedMonthDays + day).toMutableSet()
                                        },
                                        label = { Text(day.toString()) },
                                        colors = FilterChipDefaults.filterChipColors(
                                            selectedContainerColor = Color(0xFF2196F3),
                                            selectedLabelColor = Color.White
                                        )
                                    )
                                }
                            }
                            // A hint only, as in the weekly block; it does not affect the confirm
                            // button.
                            if (selectedMonthDays.isEmpty()) {
                                Text("请至少选择一天", color = Color(0xFFF44336), style = MaterialTheme.typography.bodySmall)
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            // Uses the same reminderTime state as the weekly field, so switching
                            // between types 3 and 4 keeps the entered time.
                            OutlinedTextField(
                                value = reminderTime,
                                onValueChange = { reminderTime = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("提醒时间") },
                                placeholder = { Text("HH:mm") },
                                singleLine = true
                            )
                        }
                        else -> {
                            // 不提醒，无额外输入
                        }
                    }
                }
            }
        )
    }

    // Shown while a record awaits confirmation. Only the confirm button deletes, and every path
    // clears the holder to hide the dialog.
    showDeleteDialog?.let { item ->
        AlertDialog(
            onDismissRequest = { showDeleteDialog = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteFollowUp(item)
                    showDeleteDialog = null
                }) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = null }) {
                    Text("取消")
                }
            },
            title = { Text("删除跟进记录") },
            text = { Text("确定要删除这条跟进记录吗？") }
        )
    }
    
    // Opened when a card writes a record into showActionDialogState. let captures that record, so
    // every button below acts on it.
    showActionDialog?.let { item ->
        AlertDialog(
            onDismissRequest = { showActionDialog = null },
            confirmButton = {
                TextButton(onClick = { showActionDialog = null }) {
                    Text("取消")
                }
            },
            title = { Text("选择操作") },
            text = {
                Column(
                    horizontalAlignment = Alignment.Start
                ) {
                    // The reminder buttons depend on two fields: with no reminderDate neither
                    // button appears, an active reminder offers cancel, and an inactive one offers
                    // reactivation.
                    if (item.reminderDate != null && item.isActiveReminder) {
                        Button(onClick = {
                            viewModel.cancelReminder(item)
                            showActionDialog = null
                        }, modifier = Modifier.fillMaxWidth()) {
                            Text("取消提醒")
                        }
                    } else if (item.reminderDate != null && !item.isActiveReminder) {
                        Button(onClick = {
                            viewModel.reactivateReminder(item)
                            showActionDialog = null
                        }, modifier = Modifier.fillMaxWidth()) {
                            Text("重新激活")
                        }
                    }
                    
                    // The spacing stays even when no reminder button is shown, so the delete
                    // button keeps the same gap below the text.
                    Spacer(modifier = Modifier.height(8.dp))
                    
                    // Closes the action dialog and opens the delete confirmation in the same
                    // click, so after recomposition only the second dialog is visible.
                    Button(
                        onClick = {
                            showActionDialog = null
                            showDeleteDialog = item
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF5252))
                    ) {
                        Text("删除跟进记录")
                    }
                }
            }
        )
    }
}

/**
 * Draws one record as a card. It never changes the list; it only writes its record into the shared
 * holder, which FollowUpScreen watches in order to open its action dialog.
 */
@Composable
private fun FollowUpItemCard(
    item: FollowUp,
    showActionDialog: MutableState<FollowUp?>
) {
    // Needed only for the read-only toast on the edit button.
    val context = LocalContext.current

    Box(modifier = Modifier.fillMaxWidth()) {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFEBF3FF)
            ),
            shape = RoundedCornerShape(12.dp),
            elevation = CardDefaults.cardElevation(2.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
            // Tapping anywhere in the row writes this record into the shared holder, which opens
            // the screen's action dialog.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        showActionDialog.value = item
                    },
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start
                ) {
                    // 创建时间和编辑按钮
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // 创建时间显示
                            Text(
                                text = com.ralrevo.plus.utils.DateUtils.formatTimeAgo(item.followDate),
                                style = MaterialTheme.typography.bodySmall,
                                color = Color(0xFF8E8E93)
                            )
                            
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        
                        // Read during composition. Both enabled and onClick use this captured
                        // value, so they agree within one composition.
                        val canEdit = !ActivationManager.isReadOnlyMode
                        // When allowed, the small edit button opens the same action dialog as a
                        // tap on the row.
                        IconButton(
                            onClick = {
                                if (!canEdit) {
                                    // Shown only when the click is delivered while the value read
                                    // at composition says read-only mode; the toast asks for
                                    // activation before editing notes.
                                    Toast.makeText(context, "试用期已结束，请激活后再编辑备注", Toast.LENGTH_LONG).show()
                                } else showActionDialog.value = item
                            },
                            enabled = canEdit,
                            modifier = Modifier.size(24.dp)
                        ) {
                            Text(
                                text = "✏️",
                                style = MaterialTheme.typography.bodySmall,
                                color = Color.Unspecified
                            )
                        }
                    }
                    
                    Spacer(modifier = Modifier.height(10.dp))
                    
                    // 跟进内容显示
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().padding(end = 28.dp)
                    ) {
                        // weight(1f) makes long content wrap within the remaining width instead of
                        // pushing past it.
                        Text(
                            text = item.content,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
    }
        }
    }
}

// The FollowUpItem card: a long-clickable card that shows the follow-up content,
// its follow-up time and its reminder text.
@Composable
fun FollowUpItem(
    followUp: FollowUp,
    onLongClick: () -> Unit,
    onClick: (FollowUp) -> Unit = {}
) {
    // combinedClickable splits gestures: a short tap passes the record to onClick, and a long
    // press calls onLongClick with no argument.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { onClick(followUp) },
                onLongClick = onLongClick
            ),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = followUp.content,
                style = MaterialTheme.typography.bodyLarge
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Converted in the device's current zone, so the same stored milliseconds show
                // different clock times in different zones.
                val dateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(followUp.followDate),
                    ZoneId.systemDefault()
                )
                // Sunday comes first because Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for
                // Saturday.
                val weekDayName = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = followUp.followDate
                // Subtracting one turns the Calendar value into an array index; for a Monday, for
                // example, DAY_OF_WEEK is 2, the index is 1 and the label is 周一.
                val dayOfWeek = weekDayName[calendar.get(Calendar.DAY_OF_WEEK) - 1]
                // The date and the weekday come from the same milliseconds in the default zone, so
                // the weekday belongs to the printed date.
                val followTimeText = "跟进时间: ${dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))} $dayOfWeek"
                Text(
                    text = followTimeText,
                    color = Color(0xFF999999),
                    style = MaterialTheme.typography.bodySmall
                )
                // 显示提醒时间，如果提醒已取消或已提醒，使用灰色
                followUp.reminderDate?.let { reminderTime ->
                    val reminderDateTime = LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(reminderTime.toLong()),
                        ZoneId.systemDefault()
                    )
                    // One formatter serves every branch; the branches differ only in the prefix
                    // placed before the reminder's own time.
                    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                    // The type codes match the dialog: 1 single, 2 interval, 3 weekly, 4 monthly.
                    // Any other value, including 0, uses the single-reminder wording.
                    val reminderText = when (followUp.reminderType) {
                        1 -> {
                            // Only a value of exactly false counts as not yet fired and gets the
                            // pending prefix; any other value gets the already-reminded prefix.
                            val prefix = if (followUp.isReminded == false) "提醒: " else "已提醒: "
                            "$prefix${reminderDateTime.format(formatter)}"
                        }
                        2 -> {
                            // A null interval gives empty interval text, and a null result from
                            // formatIntervalText does the same through the elvis operator.
                            val intervalText = if (followUp.reminderInterval != null) {
                                ReminderTextFormat.formatIntervalText(followUp.reminderInterval.toLong(), followUp.reminderIntervalUnit) ?: ""
                            } else ""
                            // Repeating types check isActiveReminder instead of isReminded, so an
                            // inactive reminder is labelled cancelled whatever else is stored.
                            val prefix = if (followUp.isActiveReminder) "每$intervalText: " else "已取消: "
                            "$prefix${reminderDateTime.format(formatter)}"
                        }
                        3 -> {
                            // Index 0 is blank, so stored values 1..7 map straight to
                            // Monday..Sunday, the numbering used by the weekly chips.
                            val weekDayName = listOf("", "周一", "周二", "周三", "周四", "周五", "周六", "周日")
                            val weekDaysText = if (!followUp.reminderWeekDays.isNullOrBlank()) {
                                // Splits the comma-separated list, trims each part, drops parts
                                // that are not integers and sorts the rest; "3, 1,x", for example,
                                // becomes [1, 3].
                                val weekDays = followUp.reminderWeekDays.split(",").mapNotNull { it.trim().toIntOrNull() }.sorted()
                                // getOrNull skips numbers beyond the list, so 9 is dropped, and
                                // [1, 3] renders as 周一、周三.
                                weekDays.mapNotNull { dayNum -> weekDayName.getOrNull(dayNum) }.joinToString("、")
                            } else {
                                // 兼容旧数据，使用单个星期
                                val dayOfWeek = followUp.reminderWeekDay
                                // Used when the list is null or blank, and reads the single
                                // reminderWeekDay through a direct index into the same list.
                                if (dayOfWeek != null) weekDayName[dayOfWeek] else ""
                            }
                            // The HH:mm text saved from the dialog; null shows nothing.
                            val timeText = followUp.reminderTime ?: ""
                            val prefix = if (followUp.isActiveReminder) "每$weekDaysText $timeText: " else "已取消: "
                            "$prefix${reminderDateTime.format(formatter)}"
                        }
                        4 -> {
                            // Parsed the same way as the weekly list; "15,1", for example, renders
                            // as 1日、15日.
                            val monthDaysText = if (!followUp.reminderMonthDays.isNullOrBlank()) {
                                val monthDays = followUp.reminderMonthDays.split(",").mapNotNull { it.trim().toIntOrNull() }.sorted()
                                monthDays.joinToString("、") { "${it}日" }
                            } else {
                                // 兼容旧数据，使用单个日期
                                val day = followUp.reminderMonthDay
                                // Used when the list is null or blank; the single reminderMonthDay
                                // is shown with the same day suffix.
                                if (day != null) "${day}日" else ""
                            }
                            // Same time text as the weekly branch; null shows nothing.
                            val timeText = followUp.reminderTime ?: ""
                            val prefix = if (followUp.isActiveReminder) "每月$monthDaysText $timeText: " else "已取消: "
                            "$prefix${reminderDateTime.format(formatter)}"
                        }
                        else -> {
                            // Unknown codes get the same wording as type 1.
                            val prefix = if (followUp.isReminded == false) "提醒: " else "已提醒: "
                            "$prefix${reminderDateTime.format(formatter)}"
                        }
                    }
                    // Blue only while the reminder is active and isReminded is exactly false. A
                    // fired single reminder with isReminded true, for example, turns grey even
                    // while it is still active.
                    Text(
                        text = reminderText,
                        color = if (followUp.isActiveReminder && followUp.isReminded == false) Color(0xFF0052D9) else Color(0xFF999999),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

// Small state accessors used by the follow-up screen: each one reads or writes a single
// Compose state holder.

//region Local
private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value notifies Compose, so any composable that read this holder recomposes.
 */
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reading value inside a composable subscribes that composable to later writes to the holder.
 */
private fun searchQuery(state: MutableState<String>): String = state.value

private fun noteText(state: MutableState<String>): String = state.value

/**
 * Returns the held record, or null when the holder is empty.
 */
private fun selectedFollowUp(state: MutableState<FollowUp?>) = state.value

private fun editingFollowUp(state: MutableState<FollowUp?>) = state.value

private fun selectedTab(state: MutableState<Int>): Int = state.value

/**
 * Stores any Int; no range is checked against a tab count.
 */
private fun setSelectedTab(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun titleInput(state: MutableState<String>): String = state.value

private fun descriptionInput(state: MutableState<String>): String = state.value

private fun pageIndex(state: MutableState<Int>): Int = state.value

private fun setPageIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Compose sees a change only when a new set is assigned to the holder, as the chip handlers in
 * this file do for their own state.
 */
private fun selectedIds(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun dayOffset(state: MutableState<Int>): Int = state.value

private fun setDayOffset(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun expandedIds(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun filterText(state: MutableState<String>): String = state.value

private fun sortOrder(state: MutableState<Int>): Int = state.value

/**
 * Like the other setters here, it replaces the value without validation.
 */
private fun setSortOrder(state: MutableState<Int>, value: Int) {
    state.value = value
}
//endregion
