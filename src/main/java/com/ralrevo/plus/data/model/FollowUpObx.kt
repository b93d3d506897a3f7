package com.ralrevo.plus.data.model

/**
 * 跟进记录实体
 * 用于记录对联系人的跟进情况
 */
data class FollowUpObx(
    var id: Long = 0,
    var contactId: Long = 0,            // 联系人ID
    var systemContactId: String? = null, // 系统联系人ID
    var content: String = "",           // 跟进内容
    var followDate: Long = System.currentTimeMillis(), // 跟进日期
    var reminderDate: Long? = null,     // 提醒日期
    var isReminded: Boolean = false,    // 是否已提醒
    var reminderType: Int = 0,          // 提醒类型
    var reminderInterval: Long? = null, // 间隔时间
    var reminderIntervalUnit: String? = null, // 时间间隔单位
    var reminderWeekDay: Int? = null,   // 周提醒的星期
    var reminderWeekDays: String? = null, // 每周多个星期
    var reminderMonthDay: Int? = null,  // 月提醒的日期
    var reminderMonthDays: String? = null, // 每月多个日期
    var reminderYearMonth: Int? = null, // 年提醒的月份
    var reminderYearDay: Int? = null,   // 年提醒的日期
    var reminderYearStartYear: Int? = null, // 年提醒的起始年份
    var reminderTime: String? = null,   // 周期提醒的时间
    var isActiveReminder: Boolean = true // 是否激活提醒
)
