/*
 * Immutable reminder record; every field but contactId has a default, and remindTime defaults to
 * the moment of construction.
 */
package com.ralrevo.plus.data.model

import java.time.LocalDateTime

data class Reminder(
    val id: Int = 0,
    val contactId: Int,
    val type: Int = 0,
    val title: String = "",
    val message: String = "",
    val remindTime: LocalDateTime = LocalDateTime.now(),
    val isActive: Boolean = true
)
