/*
 * ObjectBox-stored reminder with mutable fields, keeping type as a string and remindTime as epoch
 * milliseconds.
 */
package com.ralrevo.plus.data.model

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * An id of 0 lets ObjectBox assign a new id on put.
 */
@Entity
data class ReminderObx(
    @Id
    var id: Long = 0L,
    var contactId: Long = 0L,
    var type: String = "",
    var title: String = "",
    var message: String = "",
    var remindTime: Long = System.currentTimeMillis(),
    var isActive: Boolean = true
)
