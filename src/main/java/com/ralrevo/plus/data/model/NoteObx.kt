/*
 * Holds a note in mutable fields that all have defaults, so it can be built with no arguments;
 * both timestamps take the time of construction, and the nullable reminder, category and date
 * fields start null.
 */
package com.ralrevo.plus.data.model

data class NoteObx(
    var id: Long = 0,
    var title: String = "",
    var content: String = "",
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    var isPinned: Boolean = false,
    var remark: String? = null,
    // 年提醒字段
    var reminderYearMonth: Int? = null,
    var reminderYearDay: Int? = null,
    var reminderYearStartYear: Int? = null,
    // 分类ID关联
    var categoryId: Long? = null,
    var latestFollowUpDate: Long? = null,
    var latestRemarkDate: Long? = null
)
