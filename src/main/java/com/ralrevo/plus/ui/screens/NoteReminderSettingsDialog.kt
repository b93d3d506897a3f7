/*
 * Renders a note's reminder editor as a dialog that keeps almost no state of its own. Every
 * reminder value and the visibility of its date and time pickers come in as parameters, and each
 * edit goes back out through the matching callback, so the screen changes only after the caller
 * feeds the new value back in. A dropdown picks one of six reminder types by index, a when block
 * shows that type's editor, and a check for each type decides whether the confirm button is
 * enabled. Single and interval reminders use a two-step flow: the field records its kind through
 * onDatePickerTypeChange and seeds tempReminderDateTime, then the date picker writes the chosen
 * day and opens a time picker that merges hour and minute into that date. Weekly, monthly and
 * yearly reminders instead edit an "HH:mm" string through a separate time picker, chosen by
 * timePickerType.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.R
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar

/**
 * 笔记提醒设置对话框
 * 
 * 包含提醒类型选择（不提醒、单次、间隔、按周、按月、按年）和对应配置项
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("LongParameterList")
@Composable
fun NoteReminderSettingsDialog(
    reminderType: Int,
    time: LocalDateTime?,
    reminderInterval: String,
    reminderIntervalUnit: String,
    selectedWeekDays: Set<Int>,
    selectedMonthDays: Set<Int>,
    selectedYearMonth: Int?,
    selectedYearDay: Int?,
    selectedYearStartYear: Int?,
    reminderTime: String,
    onTypeChange: (Int) -> Unit,
    onDateTimeChange: (LocalDateTime) -> Unit,
    onIntervalChange: (String) -> Unit,
    onIntervalUnitChange: (String) -> Unit,
    onWeekDaysChange: (Set<Int>) -> Unit,
    onMonthDaysChange: (Set<Int>) -> Unit,
    onYearMonthChange: (Int?) -> Unit,
    onYearDayChange: (Int?) -> Unit,
    onYearStartYearChange: (Int?) -> Unit,
    onTimeChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    // 日期/时间选择器控制
    showDatePicker: Boolean,
    showTimePicker: Boolean,
    datePickerType: String,
    timePickerType: String,
    tempReminderDateTime: LocalDateTime?,
    onShowDatePickerChange: (Boolean) -> Unit,
    onShowTimePickerChange: (Boolean) -> Unit,
    onDatePickerTypeChange: (String) -> Unit,
    onTimePickerTypeChange: (String) -> Unit,
    onTempReminderDateTimeChange: (LocalDateTime?) -> Unit,
) {
    // 确定按钮是否可用
    val confirmEnabled = when (reminderType) {
        // Type 0 turns reminders off, so there is nothing to validate and confirm is always
        // enabled. These index values match positions in the reminderTypes list below, so types 0
        // through 5 must stay in the same order in both places.
        0 -> true // 不提醒
        // A single reminder can be confirmed once time is non-null. The field below shows the
        // current moment while time is null, but that shown value is written back only after the
        // user goes through the date picker.
        1 -> time != null // 单次提醒，必须选择date
        // An interval reminder needs a start time and a non-blank interval. The interval field
        // strips non-digits, so a blank string is the only invalid count that reaches this check.
        // For example, typing only letters leaves "" and disables confirm.
        2 -> time != null && reminderInterval.isNotBlank() // 间隔提醒
        // Weekly reminders enable confirm on the day set alone. The set holds 1 for Monday through
        // 7 for Sunday, as the chips below build it. The reminderTime string is not part of this
        // check.
        3 -> selectedWeekDays.isNotEmpty() // 周提醒时间
        // Monthly reminders likewise need at least one day number from 1 to 31 in the set;
        // reminderTime is not checked.
        4 -> selectedMonthDays.isNotEmpty() // 月份提醒时间
        // Yearly reminders need all three single choices. Each chip row sends null when its
        // selected chip is tapped again, so deselecting any one of them disables confirm.
        5 -> selectedYearMonth != null && selectedYearDay != null && selectedYearStartYear != null // 年份提醒
        else -> false
    }
    
    // The main dialog is emitted first, and the date and time pickers are composed after it as
    // separate dialogs in the same function. While a picker is shown, it appears alongside this
    // dialog rather than replacing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm, enabled = confirmEnabled) {
                // onConfirm passes no values. Whatever gets saved has to come from the state the
                // caller has built up through the change callbacks.
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel and a tap outside both call onDismiss. No callback here reverts values
                // already pushed out through the change callbacks during editing.
                Text("取消")
            }
        },
        title = {
            Text("提醒设置", style = MaterialTheme.typography.titleLarge)
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                // This is the only local state for the type menu. Being remembered inside the text
                // slot, it survives recompositions caused by the caller's updates but starts
                // closed again once the dialog leaves composition.
                var reminderTypeExpanded by remember { mutableStateOf(false) }
                // Labels are read by using reminderType as an index, so reminderType must lie in
                // 0..5. Any other value makes the read in the text field below throw an index
                // exception, even though confirmEnabled maps it to false.
                val reminderTypes = listOf("不提醒", "单次提醒", "间隔提醒", "每周提醒", "每月提醒", "每年提醒")
                
                // 提醒类型下拉框
                Box {
                    // This read-only field is the anchor for the dropdown. It has no click
                    // handler, so typing or tapping it does nothing; only the trailing icon button
                    // toggles the menu.
                    OutlinedTextField(
                        value = reminderTypes[reminderType],
                        onValueChange = {},
                        label = { Text("提醒类型") },
                        readOnly = true,
                        trailingIcon = {
                            IconButton(onClick = { reminderTypeExpanded = !reminderTypeExpanded }) {
                                // Draws the arrow in the open or closed state that matches
                                // reminderTypeExpanded.
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = reminderTypeExpanded)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The menu shares the Box with the field, so it opens anchored to it.
                    // Dismissing it by tapping outside only closes the menu and leaves the type
                    // unchanged.
                    DropdownMenu(
                        expanded = reminderTypeExpanded,
                        onDismissRequest = { reminderTypeExpanded = false }
                    ) {
                        // The list position becomes the new reminder type; for example, tapping
                        // "每周提醒" at position 3 calls onTypeChange(3) and then closes the menu. The
                        // values of the other types are passed in unchanged and are not cleared
                        // here on a switch.
                        reminderTypes.forEachIndexed { index, type ->
                            DropdownMenuItem(
                                text = { Text(type) },
                                onClick = {
                                    onTypeChange(index)
                                    reminderTypeExpanded = false
                                }
                            )
                        }
                    }
                }
                
                // 根据提醒类型显示不同内容
                when (reminderType) {
                    // Single reminder: one field shows the chosen date and time, and tapping it
                    // starts the date-then-time picker flow.
                    1 -> { // 单次提醒 - 选择具体日期时间
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // 确保显示的时间有效，如果date为null则使用当天
                        val displayDateTime = time ?: LocalDateTime.now()
                        // Shows time, or the current moment while time is null, in "yyyy-MM-dd
                        // HH:mm" form with a zero-padded 24-hour time such as 09:05. The fallback
                        // is recomputed on each recomposition, so the shown minute can advance
                        // while time stays null.
                        OutlinedTextField(
                            value = displayDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                            onValueChange = {},
                            label = { Text("选择date") },
                            placeholder = { Text("点击选择提醒时间") },
                            readOnly = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // 初始化临时时间为显示的时间
                                    onDatePickerTypeChange("single")
                                    // Seeding the temporary value with what is displayed makes the
                                    // date picker open on the shown day. The "single" type set
                                    // just before is the value the time picker later checks when
                                    // it shows its merge dialog.
                                    onTempReminderDateTimeChange(displayDateTime)
                                    // Only the date picker is opened here. The time picker follows
                                    // from the date picker's confirm button, so the user always
                                    // goes through the date first and then the time.
                                    onShowDatePickerChange(true)
                                },
                            singleLine = true,
                            trailingIcon = {
                                IconButton(
                                    onClick = {
                                        onDatePickerTypeChange("single")
                                        onTempReminderDateTimeChange(displayDateTime)
                                        onShowDatePickerChange(true)
                                    }
                                ) {
                                    // The trailing icon repeats the field's click action, giving a
                                    // second target that opens the same picker with the same
                                    // seeding.
                                    Icon(
                                        painter = painterResource(id = R.drawable.ic_launcher_foreground),
                                        contentDescription = "选择date",
                                        tint = androidx.compose.ui.graphics.Color(0xFF2196F3)
                                    )
                                }
                            }
                        )
                    }
                    // Interval reminder: a start date-time chosen through the same two-step
                    // picker, plus a digit-only count and a unit.
                    2 -> { // 间隔提醒
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // 开始时间选择 - 使用同样的模式
                        val displayDateTime = time ?: LocalDateTime.now()
                        // Follows the same display rule as the single reminder, falling back to
                        // now while time is null.
                        OutlinedTextField(
                            value = displayDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                            onValueChange = {},
                            label = { Text("开始时间") },
                            placeholder = { Text("点击选择开始时间") },
                            readOnly = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Marks the flow as "interval". The time picker treats
                                    // "interval" and "single" the same way, so both end by writing
                                    // the merged value through onDateTimeChange.
                                    onDatePickerTypeChange("interval")
                                    onTempReminderDateTimeChange(displayDateTime)
                                    onShowDatePickerChange(true)
                                },
                            singleLine = true,
                            trailingIcon = {
                                IconButton(
                                    onClick = {
                                        onDatePickerTypeChange("interval")
                                        onTempReminderDateTimeChange(displayDateTime)
                                        onShowDatePickerChange(true)
                                    }
                                ) {
                                    Icon(
                                        painter = painterResource(id = R.drawable.ic_launcher_foreground),
                                        contentDescription = "选择开始时间",
                                        tint = androidx.compose.ui.graphics.Color(0xFF2196F3)
                                    )
                                }
                            }
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // 间隔时间输入
                        val units = listOf("分钟", "小时", "天", "周", "月", "年")
                        // Remembered inside this when branch, so switching to another reminder
                        // type drops the flag and the unit menu comes back closed.
                        var intervalUnitExpanded by remember { mutableStateOf(false) }
                        // The count and the unit share the row with equal weight, each taking half
                        // the width minus the 8dp gap.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Non-digit characters are removed before the value goes out, so "1a2"
                            // is sent as "12" and pasting "-5" gives "5". The count can never
                            // carry a sign or a decimal point, and it stays a string; it is not
                            // parsed here.
                            OutlinedTextField(
                                value = reminderInterval,
                                onValueChange = { onIntervalChange(it.filter { c -> c.isDigit() }) },
                                label = { Text("间隔时间") },
                                modifier = Modifier.weight(1f),
                                singleLine = true
                            )
                            // The Box anchors the unit menu to the unit field, the same pattern
                            // used for the reminder type menu.
                            Box(
                                modifier = Modifier.weight(1f)
                            ) {
                                // Shows reminderIntervalUnit as passed in, without checking it
                                // against the units list; an empty string just shows an empty
                                // field.
                                OutlinedTextField(
                                    value = reminderIntervalUnit,
                                    onValueChange = {},
                                    label = { Text("单位") },
                                    readOnly = true,
                                    trailingIcon = {
                                        IconButton(onClick = { intervalUnitExpanded = !intervalUnitExpanded }) {
                                            // The arrow follows intervalUnitExpanded, which is
                                            // toggled only by this icon button.
                                            ExposedDropdownMenuDefaults.TrailingIcon(
                                                expanded = intervalUnitExpanded
                                            )
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                )
                                DropdownMenu(
                                    expanded = intervalUnitExpanded,
                                    onDismissRequest = { intervalUnitExpanded = false }
                                ) {
                                    // Each choice sends the unit's label text itself rather than
                                    // an index, so the caller receives the same string that
                                    // appears in the list.
                                    units.forEach { unit ->
                                        DropdownMenuItem(
                                            text = { Text(unit) },
                                            onClick = {
                                                onIntervalUnitChange(unit)
                                                intervalUnitExpanded = false
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Weekly reminder: seven toggle chips in two rows for the days, plus a time
                    // field.
                    3 -> { // 每周提醒 - 星期选择
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // 调试日志
                        android.util.Log.d("NoteReminderSettingsDialog", "每周提醒 selectedWeekDays=${selectedWeekDays.joinToString(",")}")
                        
                        // 星期选择标签
                        val weekDays = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
                        Text(
                            text = "选择提醒日",
                            style = MaterialTheme.typography.bodySmall,
                            color = androidx.compose.ui.graphics.Color(0xFF666666)
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        
                        // 使用 FlowRow 风格的布局 - 将星期分成两排
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // 第一排：周一到周四
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The first row holds the first four labels. dayIndex = index + 1
                                // maps 周一 to 1 through 周四 to 4, so the stored set uses 1-based
                                // weekday numbers that start on Monday.
                                weekDays.take(4).forEachIndexed { index, day ->
                                    val dayIndex = index + 1
                                    // Every chip in the row has equal weight, so the four chips
                                    // split the row width evenly.
                                    FilterChip(
                                        modifier = Modifier.weight(1f),
                                        selected = selectedWeekDays.contains(dayIndex),
                                        onClick = {
                                            val newSelection = if (selectedWeekDays.contains(dayIndex)) {
                                                // Toggling builds a new set instead of changing the
                                                // parameter: with {1, 3} selected, tapping day 3
                                                // sends {1}. The chip changes only after the caller
                                                // passes the new set back in.
                                                selectedWeekDays - dayIndex
                                            } else {
                                                selectedWeekDays + dayIndex
                                            }
                                            onWeekDaysChange(newSelection)
                                        },
                                        label = {
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(vertical = 10.dp),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Text(
                                                    text = day,
                                                    style = MaterialTheme.typography.labelLarge
                                                )
                                            }
                                        },
                                        colors = FilterChipDefaults.filterChipColors(
                                            selectedContainerColor = androidx.compose.ui.graphics.Color(0xFF2196F3),
                                            selectedLabelColor = androidx.compose.ui.graphics.Color.White
                                        )
                                    )
                                }
                            }
                            
                            // 第二排：周五到周日
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // drop(4) leaves the last three labels, and index + 5 maps them to
                                // 5, 6 and 7, continuing the first row's numbering. Keeping the
                                // two offsets in step is what makes 7 mean 周日.
                                weekDays.drop(4).forEachIndexed { index, day ->
                                    val dayIndex = index + 5
                                    // The second row has three equally weighted chips, so each
                                    // comes out wider than a chip in the four-chip first row.
                                    FilterChip(
                                        modifier = Modifier.weight(1f),
                                        selected = selectedWeekDays.contains(dayIndex),
                                        onClick = {
                                            val newSelection = if (selectedWeekDays.contains(dayIndex)) {
                                                // This is the same immutable toggle as the first
                                                // row; adding 6 to {1} sends {1, 6}.
                                                selectedWeekDays - dayIndex
                                            } else {
                                                selectedWeekDays + dayIndex
                                            }
                                            onWeekDaysChange(newSelection)
                                        },
                                        label = {
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(vertical = 10.dp),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                Text(
                                                    text = day,
                                                    style = MaterialTheme.typography.labelLarge
                                                )
                                            }
                                        },
                                        colors = FilterChipDefaults.filterChipColors(
                                            selectedContainerColor = androidx.compose.ui.graphics.Color(0xFF2196F3),
                                            selectedLabelColor = androidx.compose.ui.graphics.Color.White
                                        )
                                    )
                                }
                            }
                        }
                        
                        // This hint appears whenever the set is empty, matching the rule that
                        // disables confirm for type 3.
                        if (selectedWeekDays.isEmpty()) {
                            Text(
                                text = "请至少选择一天",
                                color = androidx.compose.ui.graphics.Color(0xFFF44336),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // 提醒时间选择
                        OutlinedTextField(
                            value = reminderTime,
                            onValueChange = {},
                            label = { Text("提醒时间") },
                            placeholder = { Text("点击选择时间") },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Setting the picker type to "weekly" makes the recurring time
                                    // picker at the end of the function the one that shows. This
                                    // path never changes datePickerType or tempReminderDateTime.
                                    onTimePickerTypeChange("weekly")
                                    onShowTimePickerChange(true)
                                },
                            readOnly = true,
                            singleLine = true,
                            trailingIcon = {
                                IconButton(
                                    onClick = {
                                        onTimePickerTypeChange("weekly")
                                        onShowTimePickerChange(true)
                                    }
                                ) {
                                    // This icon repeats the field's action, opening the recurring
                                    // time picker.
                                    Icon(
                                        painter = painterResource(id = R.drawable.ic_launcher_foreground),
                                        contentDescription = "选择时间",
                                        tint = androidx.compose.ui.graphics.Color(0xFF2196F3)
                                    )
                                }
                            }
                        )
                    }
                    // Monthly reminder: 31 day chips in one horizontally scrolling row, plus a
                    // time field.
                    4 -> { // 每月提醒 - 日期选择
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // 日期选择标签
                        Text(
                            text = "选择提醒日",
                            style = MaterialTheme.typography.bodySmall,
                            color = androidx.compose.ui.graphics.Color(0xFF666666)
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        
                        // 使用横向滚动来支持 31 个日期选择
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Day numbers 1..31 are used directly as the stored values, and no
                            // month length is applied here; selecting 31 simply puts 31 in the
                            // set.
                            for (day in 1..31) {
                                // These chips have no weight. Each label has a fixed 48dp width
                                // instead, so the scrolling row can measure all 31 chips side by
                                // side.
                                FilterChip(
                                    selected = selectedMonthDays.contains(day),
                                    onClick = {
                                        val newSelection = if (selectedMonthDays.contains(day)) {
                                            // This is the same immutable toggle as the weekly
                                            // chips; with {1, 15} selected, tapping 15 sends {1}.
                                            selectedMonthDays - day
                                        } else {
                                            selectedMonthDays + day
                                        }
                                        onMonthDaysChange(newSelection)
                                    },
                                    label = {
                                        Box(
                                            modifier = Modifier
                                                .width(48.dp)
                                                .padding(vertical = 10.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                text = day.toString(),
                                                style = MaterialTheme.typography.labelLarge
                                            )
                                        }
                                    },
                                    colors = FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = androidx.compose.ui.graphics.Color(0xFF2196F3),
                                        selectedLabelColor = androidx.compose.ui.graphics.Color.White
                                    )
                                )
                            }
                        }
                        
                        // This hint appears whenever no day is selected, matching the rule that
                        // disables confirm for type 4.
                        if (selectedMonthDays.isEmpty()) {
                            Text(
                                text = "请至少选择一天",
                                color = androidx.compose.ui.graphics.Color(0xFFF44336),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // 提醒时间选择
                        OutlinedTextField(
                            value = reminderTime,
                            onValueChange = {},
                            label = { Text("提醒时间") },
                            placeholder = { Text("点击选择时间") },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Setting "monthly" opens the same recurring time picker as
                                    // the weekly branch, which edits the shared reminderTime
                                    // string.
                                    onTimePickerTypeChange("monthly")
                                    onShowTimePickerChange(true)
                                },
                            readOnly = true,
                            singleLine = true,
                            trailingIcon = {
                                IconButton(
                                    onClick = {
                                        onTimePickerTypeChange("monthly")
                                        onShowTimePickerChange(true)
                                    }
                                ) {
                                    Icon(
                                        painter = painterResource(id = R.drawable.ic_launcher_foreground),
                                        contentDescription = "选择时间",
                                        tint = androidx.compose.ui.graphics.Color(0xFF2196F3)
                                    )
                                }
                            }
                        )
                    }
                    // Yearly reminder: one start year, one month and one day, each picked from its
                    // own scrolling chip row, plus a time field.
                    5 -> { // 每年提醒 - 月份和日期选择
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // 起始年份选择
                        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
                        Text(
                            text = "选择起始年份",
                            style = MaterialTheme.typography.bodySmall,
                            color = androidx.compose.ui.graphics.Color(0xFF666666)
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        
                        // The years row scrolls horizontally because eleven chips, each with a
                        // fixed 72dp label, do not fit across the dialog.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Offers eleven years: the current year and the ten after it, read
                            // from the device clock at each recomposition. When the clock year is
                            // Y, the chips run from Y to Y+10. A start year held by the caller
                            // outside that range still enables confirm, but no chip shows as
                            // selected.
                            for (year in currentYear..(currentYear + 10)) {
                                // This chip works as a single choice. Tapping the selected year
                                // sends null and tapping any other year sends that year, so at
                                // most one year is ever marked.
                                FilterChip(
                                    selected = selectedYearStartYear == year,
                                    onClick = {
                                        onYearStartYearChange(if (selectedYearStartYear == year) null else year)
                                    },
                                    label = {
                                        Box(
                                            modifier = Modifier
                                                .width(72.dp)
                                                .padding(vertical = 10.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                text = year.toString(),
                                                style = MaterialTheme.typography.labelLarge
                                            )
                                        }
                                    },
                                    colors = FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = androidx.compose.ui.graphics.Color(0xFF2196F3),
                                        selectedLabelColor = androidx.compose.ui.graphics.Color.White
                                    )
                                )
                            }
                        }
                        
                        // This hint appears while no start year is chosen, matching one of the
                        // three null checks in the type 5 rule.
                        if (selectedYearStartYear == null) {
                            Text(
                                text = "请选择起始年份",
                                color = androidx.compose.ui.graphics.Color(0xFFF44336),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // 月份选择
                        Text(
                            text = "选择提醒月份",
                            style = MaterialTheme.typography.bodySmall,
                            color = androidx.compose.ui.graphics.Color(0xFF666666)
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        
                        // 使用横向滚动来支持月份选择
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Months 1..12 are the stored values, 1 meaning January as in
                            // java.time.
                            for (month in 1..12) {
                                // Uses the same single-choice toggle as the years; with 3
                                // selected, tapping 3 again sends null.
                                FilterChip(
                                    selected = selectedYearMonth == month,
                                    onClick = { onYearMonthChange(if (selectedYearMonth == month) null else month) },
                                    label = {
                                        Box(
                                            modifier = Modifier
                                                .width(48.dp)
                                                .padding(vertical = 10.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                text = month.toString(),
                                                style = MaterialTheme.typography.labelLarge
                                            )
                                        }
                                    },
                                    colors = FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = androidx.compose.ui.graphics.Color(0xFF2196F3),
                                        selectedLabelColor = androidx.compose.ui.graphics.Color.White
                                    )
                                )
                            }
                        }
                        
                        // This hint appears while no month is chosen.
                        if (selectedYearMonth == null) {
                            Text(
                                text = "请选择一个月份",
                                color = androidx.compose.ui.graphics.Color(0xFFF44336),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // 日期选择
                        Text(
                            text = "选择提醒日",
                            style = MaterialTheme.typography.bodySmall,
                            color = androidx.compose.ui.graphics.Color(0xFF666666)
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        
                        // 使用横向滚动来支持 31 个日期选择
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // All 31 day chips are offered whatever month is selected above.
                            for (day in 1..31) {
                                // Single choice again; tapping a different day replaces the old
                                // one, for example 10 to 20 sends 20.
                                FilterChip(
                                    selected = selectedYearDay == day,
                                    onClick = { onYearDayChange(if (selectedYearDay == day) null else day) },
                                    label = {
                                        Box(
                                            modifier = Modifier
                                                .width(48.dp)
                                                .padding(vertical = 10.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                text = day.toString(),
                                                style = MaterialTheme.typography.labelLarge
                                            )
                                        }
                                    },
                                    colors = FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = androidx.compose.ui.graphics.Color(0xFF2196F3),
                                        selectedLabelColor = androidx.compose.ui.graphics.Color.White
                                    )
                                )
                            }
                        }
                        
                        // This hint appears while no day is chosen.
                        if (selectedYearDay == null) {
                            Text(
                                text = "请选择一个日期",
                                color = androidx.compose.ui.graphics.Color(0xFFF44336),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // 提醒时间选择
                        OutlinedTextField(
                            value = reminderTime,
                            onValueChange = {},
                            label = { Text("提醒时间") },
                            placeholder = { Text("点击选择时间") },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Setting "yearly" opens the recurring time picker, which
                                    // edits the reminderTime string shared with the weekly and
                                    // monthly branches.
                                    onTimePickerTypeChange("yearly")
                                    onShowTimePickerChange(true)
                                },
                            readOnly = true,
                            singleLine = true,
                            trailingIcon = {
                                IconButton(
                                    onClick = {
                                        onTimePickerTypeChange("yearly")
                                        onShowTimePickerChange(true)
                                    }
                                ) {
                                    // This icon repeats the field's action, opening the recurring
                                    // time picker.
                                    Icon(
                                        painter = painterResource(id = R.drawable.ic_launcher_foreground),
                                        contentDescription = "选择时间",
                                        tint = androidx.compose.ui.graphics.Color(0xFF2196F3)
                                    )
                                }
                            }
                        )
                    }
                }
            }
        }
    )
    
    // 提醒日期选择对话框
    if (showDatePicker) {
        // The Material date picker works with epoch millis at UTC midnight, so the temporary date
        // is converted at start of day in UTC. With no temporary value, it falls back to
        // System.currentTimeMillis(). The state lives only while showDatePicker is true, so each
        // opening starts again from the current tempReminderDateTime.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = tempReminderDateTime?.toLocalDate()?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli() 
                ?: System.currentTimeMillis()
        )
        
        // The confirm button ("下一步") leads on to the time picker. Dismissing, whether with cancel
        // or by tapping outside, only hides this picker and leaves the temporary value as it was.
        DatePickerDialog(
            onDismissRequest = { onShowDatePickerChange(false) },
            confirmButton = {
                TextButton(onClick = {
                    val selectedMillis = datePickerState.selectedDateMillis
                    if (selectedMillis != null) {
                        // The date picker is closed before the time picker is requested, so only
                        // one of the two is open once the caller applies both flags.
                        onShowDatePickerChange(false)
                        // 取所选日期，时分使用当前时间
                        val calendar = Calendar.getInstance()
                        // The picked day gets the clock's current hour and minute as a first
                        // guess. For example, picking a day at 14:05 gives that day at 14:05,
                        // which the time picker then opens on.
                        val hour = calendar.get(Calendar.HOUR_OF_DAY)
                        val minute = calendar.get(Calendar.MINUTE)
                        // The picker's epoch millis are converted in UTC and only the
                        // calendar date is kept.
                        val selectedDate = java.time.LocalDateTime.ofInstant(
                            java.time.Instant.ofEpochMilli(selectedMillis),
                            ZoneOffset.UTC
                        ).toLocalDate()
                        // Reading the millis back in UTC keeps the date the user tapped, matching
                        // the UTC conversion used when the picker was created.
                        val selectedDateTime = LocalDateTime.of(selectedDate, LocalTime.of(hour, minute))
                        // The real value is written already at this step. If the user cancels the
                        // time picker that follows, this date with the current time stays in
                        // place, not the earlier value.
                        onDateTimeChange(selectedDateTime)
                        // The temporary value is updated as well, because the time picker reads
                        // both its initial time and the date to merge from it.
                        onTempReminderDateTimeChange(selectedDateTime)
                        // 显示下一步的时间选择，保持 datePickerType 不变
                        onShowTimePickerChange(true)
                    } else {
                        // When the picker has no selected date, it only closes and nothing is
                        // written.
                        onShowDatePickerChange(false)
                    }
                }) { Text("下一步") }
            },
            dismissButton = {
                TextButton(onClick = {
                    onShowDatePickerChange(false)
                }) { Text("取消") }
            }
        ) {
            DatePicker(state = datePickerState)
        }
    }
    
    // 提醒时间选择对话框（用于单次提醒和间隔提醒）
    if (showTimePicker) {
        // The choice here is made by datePickerType, the value set by the single and interval
        // fields, not by timePickerType. For any other value, this block shows nothing.
        when (datePickerType) {
            "single", "interval" -> {
                // 未设置时间（或为 00:00）时使用当前时间
                var selectedHour = tempReminderDateTime?.hour ?: 0
                // With no temporary value, hour and minute both start at 0, which the next check
                // treats as unset.
                var selectedMinute = tempReminderDateTime?.minute ?: 0
                // 00:00 counts as unset and is replaced by the current clock time, so a temporary
                // value that really is at midnight also opens on the current time.
                if (selectedHour == 0 && selectedMinute == 0) {
                    val calendar = Calendar.getInstance()
                    selectedHour = calendar.get(Calendar.HOUR_OF_DAY)
                    selectedMinute = calendar.get(Calendar.MINUTE)
                }
                
                // 创建时间状态
                val timeState = rememberTimePickerState(selectedHour, selectedMinute, true)
                
                // The confirm button here always writes through onDateTimeChange and never touches
                // reminderTime.
                AlertDialog(
                    onDismissRequest = { onShowTimePickerChange(false) },
                    confirmButton = {
                        TextButton(onClick = {
                            // 合并 date和时间，使用 LocalDateTime
                            val currentdate = if (tempReminderDateTime != null) {
                                // The merge keeps the date from the temporary value and replaces
                                // only the hour and minute. Seconds become zero because
                                // LocalTime.of is given only hour and minute.
                                tempReminderDateTime.toLocalDate()
                            } else {
                                // Without a temporary value, today's date is used, so confirming
                                // still produces a full LocalDateTime.
                                java.time.LocalDate.now()
                            }
                            
                            val selectedDateTime = LocalDateTime.of(currentdate, LocalTime.of(
                                timeState.hour,
                                timeState.minute
                            ))
                            
                            onDateTimeChange(selectedDateTime)
                            onShowTimePickerChange(false)
                        }) { Text("确认") }
                    },
                    dismissButton = { 
                        TextButton(onClick = { 
                            onShowTimePickerChange(false)
                        }) { Text("取消") }
                    },
                    title = { Text("选择提醒时间") },
                    text = { TimePicker(state = timeState) }
                )
            }
        }
    }
    
    // 提醒时间选择对话框（用于循环提醒）
    if (showTimePicker && (timePickerType == "weekly" || timePickerType == "monthly" || timePickerType == "yearly")) {
        // 初始化时间选择器
        val parts = reminderTime.split(":")
        // Parses reminderTime as "HH:mm": "08:30" splits into "08" and "30", giving 8 and 30. A
        // blank or missing part, as in "" or "8", falls back to the current clock hour or minute
        // for that part only.
        val hour = parts.getOrNull(0)?.toIntOrNull() ?: Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val minute = parts.getOrNull(1)?.toIntOrNull() ?: Calendar.getInstance().get(Calendar.MINUTE)
        
        // 创建时间状态
        val timeState = rememberTimePickerState(hour, minute, true)
        
        // Confirm pads both fields to two digits, so hour 7 and minute 5 become "07:05", the same
        // form parsed above. Cancelling leaves reminderTime unchanged.
        AlertDialog(
            onDismissRequest = { onShowTimePickerChange(false) },
            confirmButton = {
                TextButton(onClick = {
                    // 更新提醒时间
                    val formattedTime = String.format("%02d:%02d", timeState.hour, timeState.minute)
                    onTimeChange(formattedTime)
                    onShowTimePickerChange(false)
                }) { Text("确认") }
            },
            dismissButton = { 
                TextButton(onClick = { 
                    onShowTimePickerChange(false)
                }) { Text("取消") }
            },
            title = { Text("选择提醒时间") },
            text = { TimePicker(state = timeState) }
        )
    }
}
