/*
 * Describes an immutable reminder linked to a note through noteId, with an integer type, an
 * optional interval and unit, weekly and monthly days as strings, a yearly month, day and start
 * year, a time string and an active flag.
 */
package com.ralrevo.plus.data.model

data class NoteReminder(
    val id: Int = 0,
    val noteId: Int = 0,  // 明确指定默认值
    val reminderDate: Long? = null,
    val isReminded: Boolean = false,
    val reminderType: Int = 0,
    val reminderInterval: Long? = null,
    val reminderIntervalUnit: String? = null,

    // 周提醒字段
    val reminderWeekDays: String? = null,
    // 月提醒字段
    val reminderMonthDays: String? = null,
    // 年提醒字段
    val reminderYearMonth: Int? = null,
    val reminderYearDay: Int? = null,
    val reminderYearStartYear: Int? = null,

    val reminderTime: String? = null,
    val isActiveReminder: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()

)
