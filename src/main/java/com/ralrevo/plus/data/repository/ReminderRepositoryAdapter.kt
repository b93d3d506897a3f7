/*
 * Exposes reminder reads and writes in terms of the Reminder model and Int ids by delegating to
 * ReminderRepositoryObx. Each read maps ObjectBox entities through DataMapper, and each write
 * converts the model to ReminderObx before handing it on.
 */
package com.ralrevo.plus.data.repository

import com.ralrevo.plus.data.repository.DataMapper.toReminder
import com.ralrevo.plus.data.repository.DataMapper.toReminderObx
import com.ralrevo.plus.data.repository.DataMapper.toReminders
import android.content.Context

import com.ralrevo.plus.data.model.Reminder

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 提醒Repository适配器 - 将ObjectBox数据映射为Reminder模型
 */
class ReminderRepositoryAdapter(context: Context) {
    
    private val obxRepository = ReminderRepositoryObx(context)
    
    fun getActiveReminders(): Flow<List<Reminder>> {
        // Each list the underlying flow emits is converted as a whole, so emission timing follows
        // the ObjectBox flow unchanged.
        return obxRepository.getActiveReminders().map { it.toReminders() }
    }
    
    fun getRemindersByContact(contactId: Int): Flow<List<Reminder>> {
        // Int ids are widened to Long, which always fits, to match the ObjectBox id type.
        return obxRepository.getRemindersByContact(contactId.toLong()).map { it.toReminders() }
    }
    
    suspend fun getReminderById(id: Int): Reminder? {
        // Yields null when no entity has this id, without calling the mapper.
        return obxRepository.getReminderById(id.toLong())?.let { it.toReminder() }
    }
    
    suspend fun insertReminder(reminder: Reminder): Long {
        // Returns the id the ObjectBox put reports for the stored entity.
        return obxRepository.insertReminder(reminder.toReminderObx())
    }
    
    suspend fun updateReminder(reminder: Reminder) {
        obxRepository.updateReminder(reminder.toReminderObx())
    }
    
    suspend fun deleteReminder(reminder: Reminder) {
        obxRepository.deleteReminder(reminder.toReminderObx())
    }
    
    suspend fun deactivateReminder(id: Int) {
        obxRepository.deactivateReminder(id.toLong())
    }
}
