package com.ralrevo.plus.data.model

/**
 * 跟进评论
 */
data class FollowUpCommentObx(
    var id: Long = 0,
    var followUpId: Long = 0,                   // 关联的跟进记录ID
    var content: String = "",               // 评论内容
    var createdAt: Long = System.currentTimeMillis()
)
