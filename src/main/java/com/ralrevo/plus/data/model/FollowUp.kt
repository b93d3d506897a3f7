package com.ralrevo.plus.data.model

/**
 * 跟进记录数据模型
 */
data class FollowUp(
    val id: Int = 0,
    val contactId: Int = 0,                  // 关联的本地联系人ID
    val systemContactId: String? = null,     // 关联的系统通讯录ID
    val content: String = "",                // 跟进内容
    val followDate: Long = System.currentTimeMillis(),
    val reminderDate: Long? = null,
    val isReminded: Boolean = false,
    val reminderType: Int = 0,
    val reminderInterval: Long? = null,
    val reminderIntervalUnit: String? = null,
    val reminderWeekDay: Int? = null,
    val reminderWeekDays: String? = null,
    val reminderMonthDay: Int? = null,
    val reminderMonthDays: String? = null,
    val reminderYearMonth: Int? = null,
    val reminderYearDay: Int? = null,
    val reminderYearStartYear: Int? = null,
    val reminderTime: String? = null,        // 提醒时间
    val isActiveReminder: Boolean = true     // 提醒是否处于激活状态
)
