package com.ralrevo.plus.data.model

import java.time.LocalDateTime

/**
 * 联系人数据类
 */
data class Contact(
    val id: Int = 0,
    val name: String = "",
    val phone: String? = null,
    val phoneLabels: String? = null,
    val systemContactId: String? = null,
    val email: String? = null,
    val company: String? = null,
    val position: String? = null,
    val address: String? = null,
    val birthday: String? = null,
    val birthdayReminderEnabled: Boolean = true,
    val birthdayIsLunar: Boolean = false,
    val birthdayReminderTime: String? = null,
    val birthdayAdvanceDays: Int = 0,
    val categoryId: Int? = null,
    val avatarPath: String? = null,
    val remark: String? = null,
    val createdAt: LocalDateTime = LocalDateTime.now(),
    val updatedAt: LocalDateTime = LocalDateTime.now(),
    val lastCallDate: Long = 0,  // 最近一次通话时间戳（毫秒）
    val lastFollowDate: Long = 0,  // 最近一次跟进（通话）时间戳（毫秒）
    val latestFollowUp: String? = null,  // 最新跟进记录
    val latestFollowUpDate: Long? = null,  // 最新跟进记录时间戳（毫秒）
    val isFavorite: Boolean = false  // 是否为收藏
)
