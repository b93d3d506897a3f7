/*
 * Renders the follow-up entry form in Compose: a multi-line content field, a reminder-type
 * dropdown, and a parameter section that changes with the chosen type. Every value lives in a
 * MutableState passed in by the caller, and each edit is written straight back into it, so the
 * caller owns the form data and reads it when saving. Apart from scroll positions, the only local
 * state is whether each dropdown menu is open. Date and time are not picked here: tapping those
 * fields sets showDatePicker or showTimePicker to true, and this code never sets either flag back
 * to false.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar

/**
 * Takes one MutableState per form value instead of value-and-callback pairs, so child widgets
 * write results directly. Preconditions: reminderType must hold 0 to 5 because it indexes the type
 * label list. selectedWeekDays holds 1-based day numbers 1 to 7. selectedMonthDays and
 * selectedYearDay use 1 to 31. selectedYearMonth uses 1 to 12.
 */
@Composable
internal fun FollowUpFormContent(
    followUpContent: MutableState<String>,
    reminderType: MutableState<Int>,
    reminderDateTime: MutableState<LocalDateTime?>,
    tempReminderDateTime: MutableState<LocalDateTime>,
    showDatePicker: MutableState<Boolean>,
    reminderInterval: MutableState<String>,
    reminderIntervalUnit: MutableState<String>,
    selectedWeekDays: MutableState<Set<Int>>,
    showTimePicker: MutableState<Boolean>,
    reminderTime: MutableState<String>,
    selectedMonthDays: MutableState<Set<Int>>,
    selectedYearStartYear: MutableState<Int?>,
    selectedYearMonth: MutableState<Int>,
    selectedYearDay: MutableState<Int>
) {
    // The whole form scrolls vertically because the weekly, monthly and yearly sections can be
    // taller than the screen. The chip rows below scroll horizontally, and the two scroll axes do
    // not conflict.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        // The only free-text field that is stored unfiltered. maxLines limits the visible height
        // to five lines, not the length of the text.
        OutlinedTextField(
            value = followUpContent.value,
            onValueChange = { followUpContent.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("跟进内容") },
            maxLines = 5
        )
        
        Spacer(modifier = Modifier.height(12.dp))
        
        // 设置提醒标题
        Text(
            "提醒设置",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))
        
        // 提醒类型下拉菜单
        val reminderTypeExpanded = remember { mutableStateOf(false) }
        // A label's position in this list is the integer stored in reminderType, so reordering the
        // list changes what stored values mean. For example, picking the fourth label stores 3,
        // which selects the weekly branch of the when below.
        val reminderTypes = listOf("不提醒", "单次提醒", "间隔提醒", "每周提醒", "每月提醒", "每年提醒")
        // The Box gives the DropdownMenu the text field as its anchor, so the menu opens under the
        // field.
        Box {
            // The field is disabled and read-only, so it never opens a keyboard. It only shows the
            // label looked up by index, so a reminderType outside 0 to 5 throws
            // IndexOutOfBoundsException here. Only the trailing arrow icon toggles the menu.
            OutlinedTextField(
                value = reminderTypes[reminderType.value],
                onValueChange = { },
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
                readOnly = true,
                label = { Text("提醒方式") },
                trailingIcon = {
                    Icon(
                        imageVector = if (reminderTypeExpanded.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                        contentDescription = "下拉",
                        modifier = Modifier.clickable { reminderTypeExpanded.value = !reminderTypeExpanded.value }
                    )
                }
            )
            // Tapping outside the menu only closes it and leaves reminderType unchanged.
            DropdownMenu(
                expanded = reminderTypeExpanded.value,
                onDismissRequest = { reminderTypeExpanded.value = false }
            ) {
                // The item's index is stored, not its text, which keeps reminderType in step with
                // the when branches below. Type 0 has no branch, so choosing it hides all
                // parameter fields.
                reminderTypes.forEachIndexed { index, type ->
                    DropdownMenuItem(
                        text = { Text(type) },
                        onClick = {
                            reminderType.value = index
                            reminderTypeExpanded.value = false
                        }
                    )
                }
            }
        }
        
        // 根据提醒类型显示不同的参数设置
        when (reminderType.value) {
            // One-time reminder: a single date-time held in reminderDateTime.
            1 -> {
                // 单次提醒：日期时间选择
                Spacer(modifier = Modifier.height(8.dp))
                // The inner text field is disabled and does not consume taps, so this Box's
                // clickable receives the tap anywhere over the field.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Seeds the temporary value with the stored date-time, or with the
                            // current moment when none is set yet. For example, a null
                            // reminderDateTime makes tempReminderDateTime the time of the tap. The
                            // stored reminderDateTime itself is not touched here.
                            tempReminderDateTime.value = reminderDateTime.value ?: LocalDateTime.now()
                            showDatePicker.value = true
                        }
                ) {
                    // A null value shows an empty field with the placeholder. The pattern displays
                    // minutes only, and seconds held in the value are simply not shown.
                    OutlinedTextField(
                        value = reminderDateTime.value?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) ?: "",
                        onValueChange = { },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = false,
                        readOnly = true,
                        label = { Text("提醒时间") },
                        placeholder = { Text("点击选择日期时间") },
                        singleLine = true
                    )
                }
            }
            // Interval reminder. It reuses reminderDateTime as the start time, so switching
            // between types 1 and 2 keeps whatever time was already chosen.
            2 -> {
                // 间隔提醒：起始日期时间 + 时间间隔
                Spacer(modifier = Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Same seeding as the one-time branch: the stored start time or now
                            // goes into the temporary value before the picker flag is raised.
                            tempReminderDateTime.value = reminderDateTime.value ?: LocalDateTime.now()
                            showDatePicker.value = true
                        }
                ) {
                    OutlinedTextField(
                        value = reminderDateTime.value?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) ?: "",
                        onValueChange = { },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = false,
                        readOnly = true,
                        label = { Text("开始时间") },
                        placeholder = { Text("点击选择日期时间") },
                        singleLine = true
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Splits the row into two equal-weight halves: the interval count and its unit.
                // The count field drops every non-digit as it is typed, so "12a3" becomes "123".
                // An empty string, leading zeros such as "007", and arbitrarily long numbers are
                // all kept as typed.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // 间隔时间输入框（仅保留数字）
                    OutlinedTextField(
                        value = reminderInterval.value,
                        onValueChange = { reminderInterval.value = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.weight(1f),
                        label = { Text("间隔") },
                        singleLine = true
                    )
                    
                    // 单位下拉菜单
                    val intervalUnitExpanded = remember { mutableStateOf(false) }
                    // The unit is stored as its display text, unlike reminderType, which stores an
                    // index. The open flag above is remembered inside this branch, so it is
                    // discarded when another type is chosen and comes back closed.
                    val intervalUnits = listOf("分钟", "小时", "天", "周", "月", "年")
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Anchors the unit menu to the unit field. The field shows
                        // reminderIntervalUnit verbatim, including any initial value the caller
                        // supplies.
                        Box(modifier = Modifier.fillMaxWidth()) {
                            OutlinedTextField(
                                value = reminderIntervalUnit.value,
                                onValueChange = { },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = false,
                                readOnly = true,
                                label = { Text("单位") },
                                trailingIcon = {
                                    Icon(
                                        imageVector = if (intervalUnitExpanded.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                                        contentDescription = "下拉",
                                        modifier = Modifier.clickable { intervalUnitExpanded.value = !intervalUnitExpanded.value }
                                    )
                                }
                            )
                            DropdownMenu(
                                expanded = intervalUnitExpanded.value,
                                onDismissRequest = { intervalUnitExpanded.value = false }
                            ) {
                                // Writes the chosen unit's text into reminderIntervalUnit and
                                // closes the menu in the same click.
                                intervalUnits.forEach { unit ->
                                    DropdownMenuItem(
                                        text = { Text(unit) },
                                        onClick = {
                                            reminderIntervalUnit.value = unit
                                            intervalUnitExpanded.value = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Weekly reminder: any number of weekdays plus one time of day.
            3 -> {
                // 每周提醒：选择星期 + 时间
                Spacer(modifier = Modifier.height(8.dp))
                
                // Labels are indexed 0 to 6, and the stored day number is index plus one. The
                // first label therefore maps to day 1 and the last to day 7.
                val weekDays = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
                Text("选择提醒日", style = MaterialTheme.typography.bodySmall, color = Color(0xFF666666))
                Spacer(modifier = Modifier.height(4.dp))
                
                // 分两行排列星期
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // 第一行：周一到周四
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The first row covers indices 0 to 3, and the second row below covers 4
                        // to 6. The split affects layout only; both rows write to the same set.
                        for (i in 0 until 4) {
                            val day = i + 1
                            // isSelected is read during composition and captured by onClick. Any
                            // change to the set recomposes this row, so the captured value is
                            // refreshed before the next tap.
                            val isSelected = selectedWeekDays.value.contains(day)
                            FilterChip(
                                selected = isSelected,
                                onClick = {
                                    if (isSelected) {
                                        // Builds a new set instead of changing the current one.
                                        // The state notifies observers only when a different value
                                        // is assigned, so changing the set in place would not
                                        // redraw the chips. For example, with {1, 3} selected,
                                        // tapping day 3 assigns {1}.
                                        selectedWeekDays.value = (selectedWeekDays.value - day).toMutableSet()
                                    } else {
                                        selectedWeekDays.value = (selectedWeekDays.value + day).toMutableSet()
                                    }
                                },
                                label = { Text(weekDays[i]) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = Color(0xFF2196F3),
                                    selectedLabelColor = Color.White
                                )
                            )
                        }
                    }
                    // 第二行：周五到周日
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Second row: indices 4 to 6 map to days 5 to 7, with the same toggle
                        // logic as the first row.
                        for (i in 4 until 7) {
                            val day = i + 1
                            val isSelected = selectedWeekDays.value.contains(day)
                            FilterChip(
                                selected = isSelected,
                                onClick = {
                                    if (isSelected) {
                                        selectedWeekDays.value = (selectedWeekDays.value - day).toMutableSet()
                                    } else {
                                        selectedWeekDays.value = (selectedWeekDays.value + day).toMutableSet()
                                    }
                                },
                                label = { Text(weekDays[i]) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = Color(0xFF2196F3),
                                    selectedLabelColor = Color.White
                                )
                            )
                        }
                    }
                }
                // Only shows a warning while no weekday is selected. Nothing in this composable
                // blocks saving an empty set.
                if (selectedWeekDays.value.isEmpty()) {
                    Text(
                        "请至少选择一天",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFF44336)
                    )
                }
                
                Spacer(modifier = Modifier.height(8.dp))
                // The time field is shared by the weekly, monthly and yearly branches through
                // reminderTime, and its string is displayed as is. Unlike the date fields, tapping
                // it seeds no temporary value and only raises showTimePicker.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // 点击时显示时间选择器
                            showTimePicker.value = true
                        }
                ) {
                    OutlinedTextField(
                        value = reminderTime.value,
                        onValueChange = { },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = false,
                        readOnly = true,
                        label = { Text("提醒时间") },
                        placeholder = { Text("点击选择时间") },
                        singleLine = true
                    )
                }
            }
            // Monthly reminder: any set of days of the month plus one time of day.
            4 -> {
                // 每月提醒：选择日期 + 时间
                Spacer(modifier = Modifier.height(8.dp))
                
                Text("选择提醒日", style = MaterialTheme.typography.bodySmall, color = Color(0xFF666666))
                Spacer(modifier = Modifier.height(4.dp))
                // 使用Row横向排列日期
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // All 31 chips are always offered whatever the month length, in a horizontally
                    // scrolling row. The set stores plain day numbers from 1 to 31.
                    for (day in 1..31) {
                        val isSelected = selectedMonthDays.value.contains(day)
                        FilterChip(
                            selected = isSelected,
                            onClick = {
                                if (isSelected) {
                                    // Replaces the set rather than mutating it, for the same
                                    // recomposition reason as the weekly chips.
                                    selectedMonthDays.value = (selectedMonthDays.value - day).toMutableSet()
                                } else {
                                    selectedMonthDays.value = (selectedMonthDays.value + day).toMutableSet()
                                }
                            },
                            label = { Text(day.toString()) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = Color(0xFF2196F3),
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }
                // Warning only. An empty month-day set is still written back and is not rejected
                // here.
                if (selectedMonthDays.value.isEmpty()) {
                    Text(
                        "请至少选择一天",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFF44336)
                    )
                }
                
                Spacer(modifier = Modifier.height(8.dp))
                // Same shared reminderTime field as the weekly branch, so a time chosen there
                // stays when switching to monthly.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // 点击时显示时间选择器
                            showTimePicker.value = true
                        }
                ) {
                    OutlinedTextField(
                        value = reminderTime.value,
                        onValueChange = { },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = false,
                        readOnly = true,
                        label = { Text("提醒时间") },
                        placeholder = { Text("点击选择时间") },
                        singleLine = true
                    )
                }
            }
            // Yearly reminder: a start year, one month, one day and a time of day.
            5 -> {
                // 每年提醒：选择起始年份 + 月份 + 日期 + 时间
                Spacer(modifier = Modifier.height(8.dp))
                
                // 年份选择（从今年起往后10年）
                val currentYear = Calendar.getInstance().get(Calendar.YEAR)
                
                // currentYear is read from Calendar in the device's default time zone on every
                // recomposition of this branch.
                Text("选择起始年份", style = MaterialTheme.typography.bodySmall, color = Color(0xFF666666))
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The inclusive range gives 11 chips: if the current year is Y, they run from
                    // Y to Y+10. A stored year outside this range is not null, so no chip looks
                    // selected and no warning appears.
                    for (year in currentYear..(currentYear + 10)) {
                        // Single choice. Tapping the selected year clears it to null, and tapping
                        // any other year replaces the previous choice.
                        val isSelected = selectedYearStartYear.value == year
                        FilterChip(
                            selected = isSelected,
                            onClick = {
                                selectedYearStartYear.value = if (isSelected) null else year
                            },
                            label = { Text(year.toString()) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = Color(0xFF2196F3),
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }
                
                // The warning is tied to null alone, which is exactly the state produced by
                // deselecting the current year.
                if (selectedYearStartYear.value == null) {
                    Text(
                        "请选择起始年份",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFF44336)
                    )
                }
                
                Spacer(modifier = Modifier.height(8.dp))
                
                // 月份选择
                val months = listOf("1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月", "11月", "12月")
                Text("选择提醒月", style = MaterialTheme.typography.bodySmall, color = Color(0xFF666666))
                Spacer(modifier = Modifier.height(4.dp))
                // Month chips are single-choice with value index plus one, so the first chip
                // stores 1. Tapping the selected month sets it again rather than clearing it, so
                // the month always keeps a value.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    for (i in months.indices) {
                        val month = i + 1
                        val isSelected = selectedYearMonth.value == month
                        FilterChip(
                            selected = isSelected,
                            onClick = { selectedYearMonth.value = month },
                            label = { Text(months[i]) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = Color(0xFF2196F3),
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(8.dp))
                
                // 日期选择
                Text("选择提醒日", style = MaterialTheme.typography.bodySmall, color = Color(0xFF666666))
                Spacer(modifier = Modifier.height(4.dp))
                // Day chips are single-choice like the month chips, and all 31 are offered for
                // every month. The month-day pair is not checked here, so month 2 with day 31 can
                // be chosen.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    for (day in 1..31) {
                        val isSelected = selectedYearDay.value == day
                        FilterChip(
                            selected = isSelected,
                            onClick = { selectedYearDay.value = day },
                            label = { Text(day.toString()) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = Color(0xFF2196F3),
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(8.dp))
                // Shares reminderTime with the weekly and monthly branches. It only raises
                // showTimePicker and leaves the stored string to be replaced elsewhere.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // 点击时显示时间选择器
                            showTimePicker.value = true
                        }
                ) {
                    OutlinedTextField(
                        value = reminderTime.value,
                        onValueChange = { },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = false,
                        readOnly = true,
                        label = { Text("提醒时间") },
                        placeholder = { Text("点击选择时间") },
                        singleLine = true
                    )
                }
            }
        }
    }
}
