package com.ralrevo.plus.data.model

/** 检视周期跟进内容实体类 */
data class NoteFollowUpObx(
    var id: Long = 0,
    
    /** 所属笔记ID */
    var noteId: Long = 0,
    
    /** 跟进内容 */
    var content: String = "",
    
    /** 跟进日期 */
    var followDate: Long = System.currentTimeMillis(),
    
    /** 提醒日期（可为空） */
    var reminderDate: Long? = null,
    
    /** 是否已提醒 */
    var isReminded: Boolean = false,
    
    /** 提醒类型 */
    var reminderType: Int = 0,
    
    /** 每多少个时间单位检视 */
    var reminderInterval: Long? = null,
    
    /** 时间单位 */
    var reminderIntervalUnit: String? = null,
    
    /** 具体周设置 */
    var reminderWeekDays: String? = null,
    
    /** 具体月设置 */
    var reminderMonthDays: String? = null,
    
    /** 年度提醒：月份 */
    var reminderYearMonth: Int? = null,
    
    /** 年度提醒：日期 */
    var reminderYearDay: Int? = null,
    
    /** 年度提醒：开始年份 */
    var reminderYearStartYear: Int? = null,
    
    /** 提醒时间 */
    var reminderTime: String? = null,
    
    /** 是否还在提醒中 */
    var isActiveReminder: Boolean = true
)
