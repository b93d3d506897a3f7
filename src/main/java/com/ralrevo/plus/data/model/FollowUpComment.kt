/*
 * Mutable record holding one comment's id, text and creation time.
 */
package com.ralrevo.plus.data.model

/**
 * createdAt defaults to the current clock time at construction.
 */
data class FollowUpComment(
    var id: Int = 0,
    var content: String = "",               // 评论内容
    var createdAt: Long = System.currentTimeMillis()
)
