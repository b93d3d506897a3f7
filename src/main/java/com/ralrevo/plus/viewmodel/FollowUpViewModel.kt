/*
 * Backs the follow-up screens for one contact: it exposes a contact's follow-ups as a cached
 * StateFlow and runs inserts, updates, deletes and reminder toggles in viewModelScope. Each write
 * goes through the follow-up repository, cast to FollowUpRepositoryAdapter, and then mirrors the
 * contact's last follow date and latest content onto the contact repository. After the data
 * changes, it schedules or cancels the alarm with ReminderScheduler. Update and delete recompute
 * those contact fields from what is still stored, while insert copies them straight from the new
 * record. Exceptions inside each launched block are logged or printed and not rethrown.
 */
package com.ralrevo.plus.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.repository.ContactRepositoryAdapter
import com.ralrevo.plus.data.repository.FollowUpRepositoryAdapter
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.utils.ContactFollowUpCommentHelper
import com.ralrevo.plus.utils.ReminderScheduler
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The Context is kept for the ViewModel's lifetime, because it is used both to resolve
 * repositories and for every ReminderScheduler call.
 */
class FollowUpViewModel(
    private val context: Context
) : ViewModel() {
    /**
     * Held as Any and cast to FollowUpRepositoryAdapter at each use.
     */
    private val followUpRepository: Any = ServiceLocator.getFollowUpRepository(context)
    private val contactRepository: ContactRepositoryAdapter = ServiceLocator.getContactRepository(context)
    /**
     * Together with cachedFlow, this forms a one-entry cache: only the last requested contact's
     * flow is kept.
     */
    private var cachedContactId: Int? = null
    private var cachedFlow: StateFlow<List<FollowUp>>? = null
    private val isUsingObjectBox: Boolean = followUpRepository is FollowUpRepositoryAdapter
    /**
     * Repeated calls with the same contactId return the same StateFlow instance, so recompositions
     * do not start new upstream collections.
     */
    fun getFollowUpsByContact(contactId: Int): StateFlow<List<FollowUp>> {
        Log.d("FollowUpViewModel", " getFollowUpsByContact: contactId=$contactId")

        // Reuse the shared flow while the same contact is requested
        if (cachedContactId != contactId || cachedFlow == null) {
            cachedContactId = contactId
            // WhileSubscribed(5000) keeps the upstream query alive for 5 seconds after the last
            // collector leaves, and the flow emits an empty list until the first query result
            // arrives.
            cachedFlow = (followUpRepository as FollowUpRepositoryAdapter).getFollowUpsByContact(contactId).stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = emptyList()
            )
        }
        // Non-null here because the branch above assigns cachedFlow whenever it was null.
        return cachedFlow!!
    }
    fun insertFollowUp(followUp: FollowUp) {
        viewModelScope.launch {
            try {
                val followUpAdapter = followUpRepository as FollowUpRepositoryAdapter
                // The insert must finish first, since its returned id is needed to re-read the
                // stored record for scheduling.
                val newId = followUpAdapter.insertFollowUp(followUp)
                contactRepository.updateLastFollowDate(followUp.contactId, followUp.followDate)
                contactRepository.updateLatestFollowUp(followUp.contactId, followUp.content, followUp.followDate)
                // A reminder is scheduled only if it has a date and is flagged active; the stored
                // entity, not the argument, is passed so the scheduler sees the saved id.
                if (followUp.reminderDate != null && followUp.isActiveReminder) {
                    val entity = followUpAdapter.getFollowUpById(newId.toInt())
                    if (entity != null) {
                        ReminderScheduler.scheduleExactReminder(context, entity)
                    }
                }
            } catch (e: Exception) {
                Log.e("FollowUpViewModel", " 插入跟进记录失败: ${e.message}", e)
                e.printStackTrace()
            }
        }
    }
    /**
     * 跟进页“添加跟进记录”对话框：单次/间隔提醒的日期按 "yyyy-MM-dd HH:mm" 解析，间隔按单位换算
     * （月、年记为负数，同 FollowUpTabContentButton）；每周/每月提醒的首次时间由 ReminderScheduler
     * 按所选日期和时间算出并写回，这里先记下当前时间。
     */
    fun createFollowUpWithReminder(
        contactId: Int,
        content: String,
        reminderType: Int,
        reminderDate: String,
        reminderInterval: String,
        reminderIntervalUnit: String,
        selectedWeekDays: Set<Int>,
        selectedMonthDays: Set<Int>,
        reminderTime: String
    ) {
        // If the date string does not match the pattern, this yields null instead of throwing, so
        // a type 1 or 2 follow-up is saved without a reminderDate, and insertFollowUp then skips
        // scheduling.
        val parsedDate = runCatching {
            LocalDateTime.parse(reminderDate.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrNull()
        // Non-numeric input gives 0, which makes every converted interval 0 as well.
        val interval = reminderInterval.toLongOrNull() ?: 0L
        insertFollowUp(
            FollowUp(
                contactId = contactId,
                content = content.trim(),
                reminderType = reminderType,
                reminderDate = when (reminderType) {
                    // The parsed date is used only by types 1 and 2; types 3 and 4 take the
                    // current time, and any other type stores null.
                    1, 2 -> parsedDate
                    // For example, interval "2" with unit "天" becomes 2 × 86,400,000 = 172,800,000
                    // ms, "3" with "年" becomes -6, and an unrecognised unit is treated as minutes,
                    // so "5" gives 300,000 ms.
                    3, 4 -> System.currentTimeMillis()
                    else -> null
                },
                reminderInterval = if (reminderType == 2) when (reminderIntervalUnit) {
                    "小时" -> interval * 60 * 60 * 1000L
                    "天" -> interval * 24 * 60 * 60 * 1000L
                    "周" -> interval * 7 * 24 * 60 * 60 * 1000L
                    "月" -> interval * -1
                    "年" -> interval * -2
                    else -> interval * 60 * 1000L
                } else null,
                reminderIntervalUnit = if (reminderType == 2) reminderIntervalUnit else null,
                reminderWeekDays = if (reminderType == 3) selectedWeekDays.sorted().joinToString(",") else null,
                reminderMonthDays = if (reminderType == 4) selectedMonthDays.sorted().joinToString(",") else null,
                reminderTime = if (reminderType == 3 || reminderType == 4) reminderTime else null
            )
        )
    }
    /**
     * After saving, the contact's summary fields are rebuilt from the stored records, because the
     * edit may have changed which follow-up is the newest.
     */
    fun updateFollowUp(followUp: FollowUp) {
        viewModelScope.launch {
            try {
                val followUpAdapter = followUpRepository as FollowUpRepositoryAdapter
                followUpAdapter.updateFollowUp(followUp)
                // With no follow-up left for the contact, the last follow date is written as 0.
                val maxDate = followUpAdapter.getMaxFollowDateByContact(followUp.contactId) ?: 0L
                contactRepository.updateLastFollowDate(followUp.contactId, maxDate)
                Log.d("FollowUpViewModel", "更新跟进记录，新跟进时间: $maxDate")
                // When there is no latest record, the contact's content and date fields are
                // cleared to null.
                val latestFollowUp = followUpAdapter.getLatestFollowUpByContact(followUp.contactId)
                if (latestFollowUp != null) {
                    contactRepository.updateLatestFollowUp(
                        followUp.contactId,
                        latestFollowUp.content,
                        latestFollowUp.followDate
                    )
                    Log.d("FollowUpViewModel", "已更新冗余字段为最新跟进内容: ${latestFollowUp.content}")
                } else {
                    contactRepository.updateLatestFollowUp(followUp.contactId, null, null)
                    Log.d("FollowUpViewModel", "已清空冗余字段（无跟进记录）")
                }
                // A reminderType of 0 or an inactive flag cancels any existing alarm for this id,
                // so edits that switch a reminder off take effect.
                if (followUp.isActiveReminder && followUp.reminderType > 0) {
                    ReminderScheduler.scheduleExactReminder(context, followUp)
                } else {
                    ReminderScheduler.cancelReminder(context, followUp.id)
                }
            } catch (e: Exception) {
                Log.e("FollowUpViewModel", "更新跟进记录失败: ${e.message}", e)
            }
        }
    }

    /**
     * The alarm is cancelled before the flag is saved; if the save then throws, the alarm stays
     * cancelled while the stored record still reads active.
     */
    fun cancelReminder(followUp: FollowUp) {
        viewModelScope.launch {
            try {
                ReminderScheduler.cancelReminder(context, followUp.id)
                (followUpRepository as FollowUpRepositoryAdapter).updateFollowUp(followUp.copy(isActiveReminder = false))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * The record is saved as active first, and the same copy is then handed to the scheduler.
     */
    fun reactivateReminder(followUp: FollowUp) {
        viewModelScope.launch {
            try {
                val reactivated = followUp.copy(isActiveReminder = true)
                (followUpRepository as FollowUpRepositoryAdapter).updateFollowUp(reactivated)
                ReminderScheduler.scheduleExactReminder(context, reactivated)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Deletion removes the record and its comments, recomputes the contact's last date and latest
     * content the same way updateFollowUp does, and finally cancels any alarm.
     */
    fun deleteFollowUp(followUp: FollowUp) {
        viewModelScope.launch {
            try {
                val followUpAdapter = followUpRepository as FollowUpRepositoryAdapter
                followUpAdapter.deleteFollowUp(followUp)
                // Comments are keyed by the follow-up id widened to Long.
                ContactFollowUpCommentHelper.deleteCommentsByFollowUpId(followUp.id.toLong())
                val maxDate = followUpAdapter.getMaxFollowDateByContact(followUp.contactId) ?: 0L
                contactRepository.updateLastFollowDate(followUp.contactId, maxDate)
                Log.d("FollowUpViewModel", "删除跟进记录，新跟进时间: $maxDate")
                val latestFollowUp = followUpAdapter.getLatestFollowUpByContact(followUp.contactId)
                if (latestFollowUp != null) {
                    contactRepository.updateLatestFollowUp(
                        followUp.contactId,
                        latestFollowUp.content,
                        latestFollowUp.followDate
                    )
                    Log.d("FollowUpViewModel", "已更新冗余字段为次新跟进")
                } else {
                    contactRepository.updateLatestFollowUp(followUp.contactId, null, null)
                    Log.d("FollowUpViewModel", "已清空冗余字段（无跟进记录）")
                }
                ReminderScheduler.cancelReminder(context, followUp.id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    companion object {
        /**
         * The returned factory ignores modelClass and always builds a FollowUpViewModel with the
         * given context.
         */
        fun Factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return FollowUpViewModel(context) as T
            }
        }
    }
}
