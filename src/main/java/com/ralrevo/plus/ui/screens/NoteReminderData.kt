package com.ralrevo.plus.ui.screens

import java.time.LocalDateTime

// 提醒数据类
data class NoteReminderData(
    val reminderType: Int,
    val reminderDateTime: LocalDateTime?,
    val reminderInterval: String,
    val reminderIntervalUnit: String,
    val selectedWeekDays: Set<Int>,
    val selectedMonthDays: Set<Int>,
    val selectedYearMonth: Int?,
    val selectedYearDay: Int?,
    val selectedYearStartYear: Int?,
    val reminderTime: String
)
