/*
 * Stores and reads note reminders in an ObjectBox box that is opened lazily on first use. The Flow
 * readers run one query on the IO dispatcher when collected and emit a single list, so later
 * changes reach a collector only if the Flow is collected again. The writers either store a whole
 * object with put or load a reminder by id, change one flag and save it again.
 */
package com.ralrevo.plus.data.repository

import android.content.Context
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.NoteReminderObx
import com.ralrevo.plus.data.model.NoteReminderObx_
import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.kotlin.boxFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

class NoteReminderRepositoryObx(private val context: Context) {

    /**
     * The shared store comes from ObjectBoxDatabase the first time a method touches the box, not
     * when the repository is built.
     */
    private val boxStore: BoxStore by lazy {
        ObjectBoxDatabase.getInstance(context)
    }

    private val noteReminderBox: Box<NoteReminderObx> by lazy {
        boxStore.boxFor()
    }

    // 获取笔记的所有提醒
    fun getRemindersByNoteId(noteId: Long): Flow<List<NoteReminderObx>> = flow {
        // Newest first: a reminder created at 2000 comes before one created at 1000.
        val query = noteReminderBox.query()
            .equal(NoteReminderObx_.noteId, noteId)
            .orderDesc(NoteReminderObx_.createdAt)
            .build()
        emit(query.find())
    }.flowOn(Dispatchers.IO)
    
    // 以列表形式获取笔记的所有提醒
    suspend fun getRemindersByNoteIdAsList(noteId: Long): List<NoteReminderObx> = withContext(Dispatchers.IO) {
        noteReminderBox.query()
            .equal(NoteReminderObx_.noteId, noteId)
            .orderDesc(NoteReminderObx_.createdAt)
            .build()
            .find()
    }

    // 根据ID获取提醒
    suspend fun getReminderById(id: Long): NoteReminderObx? {
        // Returns null when no reminder has this id.
        return noteReminderBox.get(id)
    }

    // 获取待处理的提醒（已到时间但未提醒的）
    fun getPendingReminders(currentTime: Long = System.currentTimeMillis()): Flow<List<NoteReminderObx>> = flow {
        // Only active reminders that are not yet reminded and are due, earliest first: with
        // currentTime 1500, a reminder due at 1000 is included and one due at 2000 is not.
        val query = noteReminderBox.query()
            .equal(NoteReminderObx_.isActiveReminder, true)
            .equal(NoteReminderObx_.isReminded, false)
            .lessOrEqual(NoteReminderObx_.reminderDate, currentTime)
            .order(NoteReminderObx_.reminderDate)
            .build()
        emit(query.find())
    }.flowOn(Dispatchers.IO)

    // 以列表形式获取所有笔记提醒
    suspend fun getAllNoteRemindersSync(): List<NoteReminderObx> = withContext(Dispatchers.IO) {
        noteReminderBox.query()
            .order(NoteReminderObx_.id)  // 按 ID 排序
            .build()
            .find()
    }

    // 获取所有提醒
    fun getAllReminders(): Flow<List<NoteReminderObx>> = flow {
        val query = noteReminderBox.query()
            .orderDesc(NoteReminderObx_.createdAt)
            .build()
        emit(query.find())
    }.flowOn(Dispatchers.IO)

    // 插入提醒
    suspend fun insertReminder(reminder: NoteReminderObx): Long {
        // createdAt is always replaced here, so any value set by the caller is lost; put then
        // returns the id.
        reminder.createdAt = System.currentTimeMillis()
        return noteReminderBox.put(reminder)
    }

    // 更新提醒
    suspend fun updateReminder(reminder: NoteReminderObx) {
        // put keeps the stored createdAt only if the object still carries it.
        noteReminderBox.put(reminder)
    }

    // 删除提醒
    suspend fun deleteReminder(reminder: NoteReminderObx) {
        noteReminderBox.remove(reminder)
    }

    // 删除笔记的所有提醒
    suspend fun deleteRemindersByNoteId(noteId: Long) {
        val query = noteReminderBox.query()
            .equal(NoteReminderObx_.noteId, noteId)
            .build()
        // When the note has no reminders, an empty list is removed, which changes nothing.
        val reminders = query.find()
        noteReminderBox.remove(reminders)
    }

    // 标记为已提醒
    suspend fun markAsReminded(id: Long) {
        // The reminder is read, changed and saved again; an unknown id does nothing.
        val reminder = noteReminderBox.get(id)
        if (reminder != null) {
            reminder.isReminded = true
            noteReminderBox.put(reminder)
        }
    }

    // 取消提醒
    suspend fun deactivateReminder(id: Long) {
        // Only isActiveReminder is cleared, which keeps this reminder out of getPendingReminders.
        val reminder = noteReminderBox.get(id)
        if (reminder != null) {
            reminder.isActiveReminder = false
            noteReminderBox.put(reminder)
        }
    }
}
