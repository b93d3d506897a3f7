/*
 * Holds a comment record linked to a follow-up through followUpId, with Long ids.
 */
package com.ralrevo.plus.data.model

data class NoteFollowUpCommentObx(
    var id: Long = 0,
    var followUpId: Long = 0,
    var content: String = "",
    var createdAt: Long = System.currentTimeMillis()
)
