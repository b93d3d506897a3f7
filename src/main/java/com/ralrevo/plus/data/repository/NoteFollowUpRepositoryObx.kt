/*
 * Reads and writes note follow-up records in an ObjectBox box that is opened lazily from the
 * shared database instance. The per-note query returns a Flow that runs on the IO dispatcher, and
 * inserts stamp the current time before saving.
 */
package com.ralrevo.plus.data.repository

import android.content.Context
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.NoteFollowUpObx
import com.ralrevo.plus.data.model.NoteFollowUpObx_
import io.objectbox.kotlin.boxFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * ObjectBox-backed repository for note follow-ups.
 */
class NoteFollowUpRepositoryObx(private val context: Context) {

    /**
     * Because of lazy, the store is not opened until a method first touches the box.
     */
    private val boxStore by lazy { ObjectBoxDatabase.getInstance(context) }
    private val noteFollowUpBox by lazy { boxStore.boxFor<NoteFollowUpObx>() }

    /**
     * Each collection runs the query once and emits a single list, newest follow date first, so
     * later changes appear only when the flow is collected again.
     */
    fun getFollowUpsByNote(noteId: Long): Flow<List<NoteFollowUpObx>> = flow {
        val result = noteFollowUpBox.query()
            .equal(NoteFollowUpObx_.noteId, noteId)
            .orderDesc(NoteFollowUpObx_.followDate) // Sort by follow-up date in descending order
            .build()
            .find()
        emit(result)
    }.flowOn(Dispatchers.IO)

    suspend fun getFollowUpById(id: Long): NoteFollowUpObx? {
        // Unlike the other reads, this runs on the caller's dispatcher.
        return noteFollowUpBox.get(id)
    }

    suspend fun getAllNoteFollowUpsSync(): List<NoteFollowUpObx> {
        return withContext(Dispatchers.IO) {
            noteFollowUpBox.query()
                .order(NoteFollowUpObx_.id)
                .build()
                .find()
        }
    }

    suspend fun insertFollowUp(followUp: NoteFollowUpObx): Long {
        // 确保设置跟进日期
        followUp.followDate = System.currentTimeMillis()
        // Any followDate the caller set has already been overwritten above, and put returns the
        // record's ID.
        return noteFollowUpBox.put(followUp)
    }

    suspend fun deleteFollowUp(followUp: NoteFollowUpObx) {
        noteFollowUpBox.remove(followUp)
    }
}
