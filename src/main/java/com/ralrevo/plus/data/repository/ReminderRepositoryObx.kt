/*
 * Stores, queries and updates ReminderObx entities in an ObjectBox box that is taken lazily from
 * the shared store. The list queries sort ascending by remindTime. The two Flow queries each run
 * once on the IO dispatcher and emit a single list, so they do not emit again when data changes.
 * The single-entity methods call the box directly without switching dispatcher.
 */
package com.ralrevo.plus.data.repository

import android.content.Context

import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.ReminderObx
import com.ralrevo.plus.data.model.ReminderObx_

import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.kotlin.boxFor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * 提醒Repository - 使用ObjectBox实现
 */
class ReminderRepositoryObx(private val context: Context) {
    
    /**
     * The store is not requested from ObjectBoxDatabase until the first query or write, not when
     * the repository is constructed.
     */
    private val boxStore: BoxStore by lazy {
        ObjectBoxDatabase.getInstance(context)
    }
    private val reminderBox: Box<ReminderObx> by lazy {
        boxStore.boxFor()
    }
    
    /**
     * 获取所有活动的提醒
     */
    fun getActiveReminders(): Flow<List<ReminderObx>> = flow {
        // Keeps only reminders whose isActive is true and orders them by remindTime, earliest
        // first.
        val reminders = reminderBox.query()
            .equal(ReminderObx_.isActive, true)
            .order(ReminderObx_.remindTime)
            .build()
            .find()
        // Emits once and completes, so a collector must collect again to see later changes.
        emit(reminders)
    }.flowOn(Dispatchers.IO)
    
    /**
     * 获取指定联系人的所有提醒
     */
    fun getRemindersByContact(contactId: Long): Flow<List<ReminderObx>> = flow {
        val reminders = reminderBox.query()
            .equal(ReminderObx_.contactId, contactId)
            .order(ReminderObx_.remindTime)
            .build()
            .find()
        emit(reminders)
    }.flowOn(Dispatchers.IO)
    
    /**
     * 同步获取所有提醒
     */
    suspend fun getAllRemindersSync(): List<ReminderObx> = withContext(Dispatchers.IO) {
        reminderBox.query()
            .order(ReminderObx_.remindTime)
            .build()
            .find()
    }
    
    /**
     * 根据ID获取提醒
     */
    suspend fun getReminderById(id: Long): ReminderObx? {
        return reminderBox.get(id)
    }
    
    /**
     * 插入提醒
     */
    suspend fun insertReminder(reminder: ReminderObx): Long {
        // ObjectBox put assigns a new id when the entity's id is 0 and returns the id it stored.
        return reminderBox.put(reminder)
    }
    
    /**
     * 更新提醒
     */
    suspend fun updateReminder(reminder: ReminderObx) {
        // This is the same put call as insert, so it overwrites the entity with a matching id.
        reminderBox.put(reminder)
    }
    
    /**
     * 删除提醒
     */
    suspend fun deleteReminder(reminder: ReminderObx) {
        reminderBox.remove(reminder)
    }
    
    /**
     * 停用提醒
     */
    suspend fun deactivateReminder(id: Long) {
        // An id with no stored entity is silently ignored; otherwise only the isActive flag is
        // changed and the entity is saved back.
        reminderBox.get(id)?.let { reminder ->
            reminder.isActive = false
            reminderBox.put(reminder)
        }
    }
}
