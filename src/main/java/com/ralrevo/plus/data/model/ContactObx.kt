package com.ralrevo.plus.data.model

/**
 * 联系人实体。
 */
data class ContactObx(
    var id: Long = 0,
    var name: String = "",
    var phone: String? = null,
    var phoneLabels: String? = null,
    var systemContactId: String? = null,
    var email: String? = null,
    var company: String? = null,
    var position: String? = null,
    var address: String? = null,
    var birthday: String? = null,
    var birthdayReminderEnabled: Boolean = true,
    var birthdayIsLunar: Boolean = false,
    var birthdayReminderTime: String? = "09:00",
    var birthdayAdvanceDays: Int = 0,
    var categoryId: Long? = null,
    var avatarPath: String? = null,
    var remark: String? = null,
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    var lastCallDate: Long = 0,
    var lastFollowDate: Long = 0,
    var latestFollowUp: String? = null,
    var latestFollowUpDate: Long? = null,
    var isFavorite: Boolean = false
)
