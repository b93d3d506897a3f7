/*
 * Holds one note's title, text, timestamps, pin flag, optional remark, yearly reminder fields,
 * category link, and the latest follow-up and remark times.
 */
package com.ralrevo.plus.data.model

import java.time.LocalDateTime

/**
 * Each LocalDateTime.now() default is evaluated separately, so a new note's createdAt and
 * updatedAt can differ slightly.
 */
data class Note(
    val id: Int = 0,
    val title: String = "",
    val content: String = "",
    val createdAt: LocalDateTime = LocalDateTime.now(),
    val updatedAt: LocalDateTime = LocalDateTime.now(),
    val isPinned: Boolean = false,
    val remark: String? = null,
    val reminderYearMonth: Int? = null,
    val reminderYearDay: Int? = null,
    val reminderYearStartYear: Int? = null,
    val categoryId: Int? = null, // 笔记所属分类ID
    val latestFollowUpDate: Long? = null, // 最新跟进记录时间
    val latestRemarkDate: Long? = null // 最新备注时间
)
