package com.ralrevo.plus.viewmodel

// 跟进提醒显示信息
data class ReminderDisplayInfo(
    val hasActiveReminder: Boolean = false,  // 是否有跟进提醒
    val reminderText: String = ""  // 显示文本
)
