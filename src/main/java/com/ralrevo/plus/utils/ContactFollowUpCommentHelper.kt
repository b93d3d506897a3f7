/*
 * Stores comments on follow-ups in ObjectBox, linked by the follow-up's id, and turns the stored
 * entities into FollowUpComment models for callers. init must run with the Application before any
 * other call, because every method reaches the box through
 * ObjectBoxDatabase.getInstance(application), and reading the lateinit field earlier throws.
 * Comment ids are ObjectBox Long ids narrowed to Int in the model and widened back when deleting
 * or updating.
 */
package com.ralrevo.plus.utils

import android.app.Application
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpComment
import com.ralrevo.plus.data.model.FollowUpCommentObx
import com.ralrevo.plus.data.model.FollowUpCommentObx_

object ContactFollowUpCommentHelper {
    private lateinit var application: Application

    fun init(app: Application) {
        application = app
    }

    fun addComment(followUp: FollowUp, content: String) {
        val box = ObjectBoxDatabase.getInstance(application)
            .boxFor(FollowUpCommentObx::class.java)
        // An id of 0 makes ObjectBox assign a new id on put, so each call inserts a new row.
        val entity = FollowUpCommentObx(
            id = 0,
            followUpId = followUp.id.toLong(),
            content = content,
            createdAt = System.currentTimeMillis()
        )
        box.put(entity)
    }

    fun getComments(followUp: FollowUp): List<FollowUpComment> {
        val box = ObjectBoxDatabase.getInstance(application)
            .boxFor(FollowUpCommentObx::class.java)
        // Results come newest first, and use closes the query after find.
        val entities = box.query()
            .equal(FollowUpCommentObx_.followUpId, followUp.id.toLong())
            .orderDesc(FollowUpCommentObx_.createdAt)
            .build()
            .use { it.find() }
        return entities.map { entity ->
            FollowUpComment(
                id = entity.id.toInt(),
                content = entity.content,
                createdAt = entity.createdAt
            )
        }
    }

    fun deleteComment(commentId: Int) {
        val box = ObjectBoxDatabase.getInstance(application)
            .boxFor(FollowUpCommentObx::class.java)
        box.remove(commentId.toLong())
    }

    fun deleteCommentsByFollowUpId(followUpId: Long) {
        val box = ObjectBoxDatabase.getInstance(application)
            .boxFor(FollowUpCommentObx::class.java)
        val query = box.query().equal(FollowUpCommentObx_.followUpId, followUpId).build()
        // Every comment of the follow-up is removed in a single query, which is then closed.
        query.use { it.remove() }
    }

    fun updateComment(commentId: Int, newContent: String) {
        val box = ObjectBoxDatabase.getInstance(application)
            .boxFor(FollowUpCommentObx::class.java)
        val entity = box.get(commentId.toLong())
        // An unknown id is silently ignored, and nothing is created.
        if (entity != null) {
            entity.content = newContent
            box.put(entity)
        }
    }
}
