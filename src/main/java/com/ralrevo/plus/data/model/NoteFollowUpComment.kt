/*
 * Holds a mutable comment record whose createdAt defaults to the current epoch milliseconds.
 */
package com.ralrevo.plus.data.model

data class NoteFollowUpComment(
    var id: Int = 0,
    var content: String = "",
    var createdAt: Long = System.currentTimeMillis()
)
