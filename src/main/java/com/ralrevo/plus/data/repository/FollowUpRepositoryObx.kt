/*
 * Wraps an ObjectBox box of FollowUpObx records and exposes per-contact history, latest-entry
 * lookups, reminder queries and simple writes. The store and box are resolved lazily on first use,
 * and every method goes through that one box. Reads that can take time switch to Dispatchers.IO,
 * while the id lookup and all writes run on the caller's dispatcher. The two Flow methods wrap
 * ObjectBox query subscriptions in callbackFlow, so a collector keeps getting fresh lists after
 * any write made here, such as markAsReminded.
 */
package com.ralrevo.plus.data.repository

import android.content.Context
import android.util.Log
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.FollowUpObx
import com.ralrevo.plus.data.model.FollowUpObx_
import io.objectbox.Box
import io.objectbox.BoxStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

class FollowUpRepositoryObx(private val context: Context) {

    private val boxStore: BoxStore by lazy {
        ObjectBoxDatabase.getInstance(context)
    }

    /**
     * Depends on boxStore, so the first access to this box also opens the database through
     * ObjectBoxDatabase.
     */
    private val followUpBox: Box<FollowUpObx> by lazy {
        boxStore.boxFor(FollowUpObx::class.java)
    }

    fun getFollowUpsByContact(contactId: Long): Flow<List<FollowUpObx>> {
        return callbackFlow {
            Log.d("FollowUpRepositoryObx", " 创建响应式查询: contactId=$contactId")
            Log.d("FollowUpRepositoryObx", "total followups in ObjectBox: ${followUpBox.count()}")

            // 执行初始查询，立即返回当前数据
            val initialResult = followUpBox.query()
                .equal(FollowUpObx_.contactId, contactId)
                .orderDesc(FollowUpObx_.followDate)
                .build()
                .find()
            Log.d("FollowUpRepositoryObx", "initial query result: ${initialResult.size} followups (contactId=$contactId)")
            // The result of trySend is not checked, so a list is dropped if the channel cannot
            // accept it at that moment.
            trySend(initialResult)

            // 订阅更新
            val subscription = followUpBox.query()
                .equal(FollowUpObx_.contactId, contactId)
                .orderDesc(FollowUpObx_.followDate)
                .build()
                .subscribe().observer { followUps ->
                    Log.d("FollowUpRepositoryObx", " 收到跟进记录更新: ${followUps.size} 条")
                    trySend(followUps)
                }

            // 清理资源
            awaitClose {
                Log.d("FollowUpRepositoryObx", " 取消跟进记录订阅")
                // Cancelling stops the ObjectBox observer once the collector goes away; without it
                // the observer would keep calling trySend on a closed channel.
                subscription.cancel()
            }
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Descending followDate order makes findFirst return the newest record, or null when the
     * contact has none.
     */
    suspend fun getLatestFollowUpByContact(contactId: Long): FollowUpObx? = withContext(Dispatchers.IO) {
        followUpBox.query()
            .equal(FollowUpObx_.contactId, contactId)
            .orderDesc(FollowUpObx_.followDate)
            .build()
            .findFirst()
    }

    /**
     * Runs one query per id, and contacts with no records are skipped. For example, ids [3, 7]
     * where only 7 has records give a one-item list, in the order of contactIds.
     */
    suspend fun getLatestFollowUpsByContacts(contactIds: List<Long>): List<FollowUpObx> = withContext(Dispatchers.IO) {
        val results = mutableListOf<FollowUpObx>()
        for (contactId in contactIds) {
            val latest = followUpBox.query()
                .equal(FollowUpObx_.contactId, contactId)
                .orderDesc(FollowUpObx_.followDate)
                .build()
                .findFirst()
            if (latest != null) {
                results.add(latest)
            }
        }
        results
    }

    /**
     * Uses the same newest-first query as getLatestFollowUpByContact and keeps only its
     * followDate, which is null when the contact has no records.
     */
    suspend fun getMaxFollowDateByContact(contactId: Long): Long? = withContext(Dispatchers.IO) {
        val latest = followUpBox.query()
            .equal(FollowUpObx_.contactId, contactId)
            .orderDesc(FollowUpObx_.followDate)
            .build()
            .findFirst()
        latest?.followDate
    }

    /**
     * Box.get returns null when no entity has this id.
     */
    suspend fun getFollowUpById(id: Long): FollowUpObx? {
        return followUpBox.get(id)
    }

    /**
     * Due-now reminders are included, and results run oldest first. As in getPendingReminders,
     * only active reminders are returned.
     */
    suspend fun getPendingRemindersNow(currentTimeMillis: Long = System.currentTimeMillis()): List<FollowUpObx> = withContext(Dispatchers.IO) {
        // lessOrEqual includes reminders that are due exactly now: reminderDate 1000 with
        // currentTimeMillis 1000 is returned.
        followUpBox.query()
            .notNull(FollowUpObx_.reminderDate)
            .equal(FollowUpObx_.isReminded, false)
            .equal(FollowUpObx_.isActiveReminder, true)
            .lessOrEqual(FollowUpObx_.reminderDate, currentTimeMillis)
            .order(FollowUpObx_.reminderDate)
            .build()
            .find()
    }

    /**
     * Uses the same filter as getPendingRemindersNow without the time bound, so future reminders
     * are included, ordered by reminderDate ascending.
     */
    fun getPendingReminders(): Flow<List<FollowUpObx>> {
        return callbackFlow {
            val subscription = followUpBox.query()
                .notNull(FollowUpObx_.reminderDate)
                .equal(FollowUpObx_.isReminded, false)
                .equal(FollowUpObx_.isActiveReminder, true)
                .order(FollowUpObx_.reminderDate)
                .build()
                .subscribe()
                .observer { reminders ->
                    trySend(reminders)
                }

            awaitClose {
                subscription.cancel()
            }
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Only reminderType values above 1 match, so types 0 and 1 are excluded. The results are
     * unordered and not filtered by isReminded or reminderDate.
     */
    suspend fun getActiveRecurringReminders(): List<FollowUpObx> = withContext(Dispatchers.IO) {
        followUpBox.query()
            .greater(FollowUpObx_.reminderType, 1L)
            .equal(FollowUpObx_.isActiveReminder, true)
            .build()
            .find()
    }

    suspend fun getAllFollowUpsSync(): List<FollowUpObx> = withContext(Dispatchers.IO) {
        followUpBox.query()
            .orderDesc(FollowUpObx_.followDate)
            .build()
            .find()
    }

    suspend fun insertFollowUp(followUp: FollowUpObx): Long {
        // ObjectBox put returns the entity id, which it assigns when the object's id is 0.
        return followUpBox.put(followUp)
    }

    suspend fun updateFollowUp(followUp: FollowUpObx) {
        followUpBox.put(followUp)
    }

    suspend fun deleteFollowUp(followUp: FollowUpObx) {
        followUpBox.remove(followUp)
    }

    suspend fun markAsReminded(id: Long) {
        // Read-modify-write by id. A missing id is a silent no-op, and the put refreshes any
        // subscribed pending-reminder Flow.
        val followUp = followUpBox.get(id)
        if (followUp != null) {
            followUp.isReminded = true
            followUpBox.put(followUp)
        }
    }

    suspend fun deactivateReminder(id: Long) {
        val followUp = followUpBox.get(id)
        if (followUp != null) {
            followUp.isActiveReminder = false
            followUpBox.put(followUp)
        }
    }

    suspend fun updateReminderDate(id: Long, nextTime: Long) {
        val followUp = followUpBox.get(id)
        if (followUp != null) {
            // isReminded is left unchanged, so a record already marked reminded stays out of both
            // pending-reminder queries.
            followUp.reminderDate = nextTime
            followUpBox.put(followUp)
        }
    }
}
