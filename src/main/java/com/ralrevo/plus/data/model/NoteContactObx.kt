package com.ralrevo.plus.data.model

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * 笔记与跟进人（联系人）关联，支持一个笔记多个跟进人
 */
@Entity
data class NoteContactObx(
    @Id
    var id: Long = 0,
    var noteId: Long = 0,
    var contactId: Long = 0,
    var remark: String? = null,
    var createdAt: Long = System.currentTimeMillis()
)
