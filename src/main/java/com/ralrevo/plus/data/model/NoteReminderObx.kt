package com.ralrevo.plus.data.model

/**
 * ObjectBox版笔记提醒实体类
 */
data class NoteReminderObx(
    var id: Long = 0,
    
    var noteId: Long = 0,  // 关联的笔记ID
    
    var reminderDate: Long = 0, // 提醒时间
    
    var isReminded: Boolean = false, // 是否已提醒
    
    var reminderType: Int = 0, // 提醒类型
    
    var reminderInterval: Long? = null, // 提醒间隔
    
    var reminderIntervalUnit: String? = null, // 提醒间隔单位
    
    var reminderWeekDays: String? = null, // 每周提醒日期
    
    var reminderMonthDays: String? = null, // 每月提醒日期
    
    var reminderYearMonth: Int? = null, // 每年提醒月份
    
    var reminderYearDay: Int? = null, // 每年提醒日期
    
    var reminderYearStartYear: Int? = null, // 每年提醒起始年份
    
    var reminderTime: String? = null, // 提醒时间
    
    var isActiveReminder: Boolean = true, // 是否激活该提醒
    
    var createdAt: Long = System.currentTimeMillis()
)
