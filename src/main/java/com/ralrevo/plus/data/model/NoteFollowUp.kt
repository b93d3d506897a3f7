package com.ralrevo.plus.data.model

/**
 * 便签跟进记录
 */
data class NoteFollowUp(
    val id: Int = 0,
    val noteId: Int = 0,
    val content: String = "",
    val followDate: Long = System.currentTimeMillis(),
    // 提醒相关字段
    val reminderDate: Long? = null,  // 下次提醒时间
    val isReminded: Boolean = false, // 是否已经提醒过
    val reminderType: Int = 0,// 提醒类型
    val reminderInterval: Long? = null, // 提醒间隔值
    val reminderIntervalUnit: String? = null, // 提醒间隔单位
    val reminderWeekDays: String? = null, // 每周：选中的星期
    val reminderMonthDays: String? = null, // 每月：选中的日期
    // 每年详细配置
    val reminderYearMonth: Int? = null, // 每年的月份
    val reminderYearDay: Int? = null,   // 每年的日期
    val reminderYearStartYear: Int? = null, // 开始提醒的年份
    val reminderTime: String? = null, // 提醒时间
    val isActiveReminder: Boolean = true  // 是否启用提醒，默认为true
)
