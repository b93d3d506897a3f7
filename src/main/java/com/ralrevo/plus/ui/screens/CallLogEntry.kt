/*
 * One call-log row; name and contactId may be null.
 */
package com.ralrevo.plus.ui.screens

data class CallLogEntry(
    val number: String,
    val name: String?,
    val date: Long,
    val type: Int,
    val duration: Long,
    val contactId: Int? = null,
)
