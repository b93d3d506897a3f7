package com.ralrevo.plus.data.model

/**
 * 笔记与跟进人（联系人）关联，支持一个笔记多个跟进人
 */
data class NoteContactEntity(
    val id: Int = 0,
    val noteId: Int = 0,
    val contactId: Int = 0,
    val remark: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
