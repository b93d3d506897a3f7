/*
 * Stores follow-up comments in ObjectBox and mirrors their newest timestamp onto the owning note.
 * The object holds an Application set by init, which must run before any other call, and every
 * operation opens its box through ObjectBoxDatabase.getInstance with it. Add, update and delete
 * each write the comment and then recompute the note's latestRemarkDate across all follow-ups of
 * that note. getComments maps stored rows to NoteFollowUpComment in ascending creation order, and
 * deleteCommentsByFollowUpId removes comments in bulk without touching latestRemarkDate.
 */
package com.ralrevo.plus.utils

import android.app.Application
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import com.ralrevo.plus.data.model.NoteFollowUpCommentObx
import com.ralrevo.plus.data.model.NoteFollowUpCommentObx_
import com.ralrevo.plus.data.model.NoteFollowUpObx
import com.ralrevo.plus.data.model.NoteFollowUpObx_
import com.ralrevo.plus.data.model.NoteObx

/**
 * 跟进评论工具类
 * 负责NoteFollowUp评论的增删改查
 */
object FollowUpCommentHelper {

    /**
     * Because this is lateinit, reading it before init runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var application: Application

    fun init(app: Application) {
        application = app
    }

    fun addComment(followUp: NoteFollowUp, content: String) {
        val commentBox = ObjectBoxDatabase.getInstance(application).boxFor(NoteFollowUpCommentObx::class.java)
        // followUp.id is widened to Long to match the followUpId field that the queries filter on.
        val comment = NoteFollowUpCommentObx(
            followUpId = followUp.id.toLong(),
            content = content,
            createdAt = System.currentTimeMillis()
        )
        commentBox.put(comment)
        // 写入备注后刷新所属票据的 latestRemarkDate
        refreshNoteLatestRemarkDate(followUp)
    }

    fun updateComment(followUp: NoteFollowUp, comment: NoteFollowUpComment, newContent: String) {
        val commentBox = ObjectBoxDatabase.getInstance(application).boxFor(NoteFollowUpCommentObx::class.java)
        val commentObx = commentBox.get(comment.id.toLong())
        // A missing row is ignored, but the note's date is still recomputed below.
        if (commentObx != null) {
            commentObx.content = newContent
            // Editing also resets createdAt to now, so an edited comment counts as the newest
            // remark and moves to the end of getComments' order.
            commentObx.createdAt = System.currentTimeMillis()
            commentBox.put(commentObx)
        }
        // 修改备注后也刷新 latestRemarkDate
        refreshNoteLatestRemarkDate(followUp)
    }

    fun deleteComment(followUp: NoteFollowUp, comment: NoteFollowUpComment) {
        val commentBox = ObjectBoxDatabase.getInstance(application).boxFor(NoteFollowUpCommentObx::class.java)
        commentBox.remove(comment.id.toLong())
        // 删除备注后重新从剩余备注中计算最新的 latestRemarkDate
        refreshNoteLatestRemarkDate(followUp)
    }

    /**
     * 刷新票据的 latestRemarkDate 字段
     * 从该票据关联的所有 NoteFollowUpCommentObx 中查出最新 createdAt,
     * 写入 NoteObx 对应记录
     */
    private fun refreshNoteLatestRemarkDate(followUp: NoteFollowUp) {
        val db = ObjectBoxDatabase.getInstance(application)
        val followUpBox = db.boxFor(NoteFollowUpObx::class.java)
        val noteBox = db.boxFor(NoteObx::class.java)
        val commentBox = db.boxFor(NoteFollowUpCommentObx::class.java)

        // 获取 followUp 对应的 noteId
        val followUpObx = followUpBox.get(followUp.id.toLong()) ?: return
        val noteId = followUpObx.noteId

        // 遍历该票据所有 followUp,查所有备注求最大 createdAt
        var latestDate: Long? = null
        // All follow-ups of the same note are scanned, not only this one, because the note's date
        // is the maximum over all of them.
        val followUps = followUpBox.query()
            .equal(NoteFollowUpObx_.noteId, noteId)
            .build().find()
        for (fu in followUps) {
            // Descending order with findFirst yields each follow-up's newest comment. For example,
            // comments at 100 and 300 under one follow-up and 200 under another leave latestDate
            // at 300.
            val latestComment = commentBox.query()
                .equal(NoteFollowUpCommentObx_.followUpId, fu.id)
                .orderDesc(NoteFollowUpCommentObx_.createdAt)
                .build()
                .findFirst()
            if (latestComment != null && (latestDate == null || latestComment.createdAt > latestDate)) {
                latestDate = latestComment.createdAt
            }
        }

        // 写入 NoteObx 对应记录
        val noteObx = noteBox.get(noteId)
        if (noteObx != null) {
            noteObx.latestRemarkDate = latestDate  // 无备注时为null
            noteBox.put(noteObx)
        }
    }

    fun getComments(followUp: NoteFollowUp): List<NoteFollowUpComment> {
        val commentBox = ObjectBoxDatabase.getInstance(application).boxFor(NoteFollowUpCommentObx::class.java)
        val commentList = commentBox.query()
            .equal(NoteFollowUpCommentObx_.followUpId, followUp.id.toLong())
            .order(NoteFollowUpCommentObx_.createdAt)
            .build()
            .find()

        // Row ids are narrowed to Int for the NoteFollowUpComment model.
        return commentList.map { commentObx ->
            NoteFollowUpComment(
                id = commentObx.id.toInt(),
                content = commentObx.content,
                createdAt = commentObx.createdAt
            )
        }
    }

    fun deleteCommentsByFollowUpId(followUpId: Long) {
        val commentBox = ObjectBoxDatabase.getInstance(application).boxFor(NoteFollowUpCommentObx::class.java)
        val comments = commentBox.query()
            .equal(NoteFollowUpCommentObx_.followUpId, followUpId)
            .build()
        // The query itself performs the removal, deleting every row whose followUpId matches.
        comments.remove()
    }
}
