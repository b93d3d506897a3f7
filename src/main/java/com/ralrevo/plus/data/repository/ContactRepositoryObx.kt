/*
 * Serves contact records from an ObjectBox store and keeps the linked follow-ups, follow-up
 * comments, relationships, note links and reminders in step when a contact is deleted. Reads come
 * in two shapes: cold Flows that run one query on Dispatchers.IO and emit a single list, and
 * suspend functions that call the Box directly on whatever dispatcher the caller uses, since none
 * of them switch context. Sorting is chosen by an integer sortType: 0 name, 1 createdAt, 2
 * lastFollowDate, 3 lastCallDate. A categoryId of -1 stands for contacts whose categoryId is null.
 * Phone fields hold several numbers separated by ";", and lookup, duplicate detection and merging
 * split them into trimmed tokens.
 */
package com.ralrevo.plus.data.repository

import android.content.Context
import android.util.Log

import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.data.model.ContactObx_
import com.ralrevo.plus.data.model.FollowUpCommentObx
import com.ralrevo.plus.data.model.FollowUpCommentObx_
import com.ralrevo.plus.data.model.FollowUpObx
import com.ralrevo.plus.data.model.FollowUpObx_
import com.ralrevo.plus.data.model.NoteContactObx
import com.ralrevo.plus.data.model.NoteContactObx_
import com.ralrevo.plus.data.model.RelationshipObx
import com.ralrevo.plus.data.model.RelationshipObx_
import com.ralrevo.plus.data.model.ReminderObx
import com.ralrevo.plus.data.model.ReminderObx_

import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.query.QueryBuilder

import kotlin.comparisons.compareBy
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsFirst
import kotlin.comparisons.nullsLast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Holds no cached query results, so every call reads the store afresh and two calls can see
 * different data if writes happen in between.
 */
class ContactRepositoryObx(
    private val context: Context
) {

    /**
     * Resolved on first use rather than at construction, so creating the repository does not open
     * the database, while the first query or any boxFor call does.
     */
    private val boxStore: BoxStore by lazy {
        ObjectBoxDatabase.getInstance(context)
    }
    
    /**
     * Box for ContactObx, shared by every method here. Other entity boxes are fetched from
     * boxStore inside the methods that need them.
     */
    private val contactBox: Box<ContactObx> by lazy {
        boxStore.boxFor(ContactObx::class.java)
    }
    


    /**
     * Cold flow: each collector re-runs the query and receives exactly one list before the flow
     * completes, so later writes are not pushed to existing collectors. With the defaults the list
     * is ordered by name, ascending.
     */
    fun getAllContacts(sortType: Int = 0, ascending: Boolean = true): Flow<List<ContactObx>> = flow {
        val totalCount = contactBox.count()
        android.util.Log.d("ContactRepositoryObx", "  getAllContacts: totalCount=$totalCount, sortType=$sortType, ascending=$ascending")

        // Each branch builds a fresh query whose only clause is the ordering. The sortType picks
        // the property and ascending picks order versus orderDesc.
        val contacts = when (sortType) {
            0 -> {
                val q = if (ascending) {
                    contactBox.query().order(ContactObx_.name).build()
                } else {
                    contactBox.query().orderDesc(ContactObx_.name).build()
                }
                val sortDesc = if (ascending) "升" else "降"
                val list = q.find()
                android.util.Log.d("ContactRepositoryObx", "  名称排序($sortDesc): ${list.size}条, first=${list.firstOrNull()?.name}")
                list
            }
            1 -> {
                val q = if (ascending) {
                    contactBox.query().order(ContactObx_.createdAt).build()
                } else {
                    contactBox.query().orderDesc(ContactObx_.createdAt).build()
                }
                val sortDesc = if (ascending) "升" else "降"
                val list = q.find()
                android.util.Log.d("ContactRepositoryObx", "  最新添加($sortDesc): ${list.size}条, first=${list.firstOrNull()?.name}")
                list
            }
            2 -> {
                val q = if (ascending) {
                    contactBox.query().order(ContactObx_.lastFollowDate).build()
                } else {
                    contactBox.query().orderDesc(ContactObx_.lastFollowDate).build()
                }
                val sortDesc = if (ascending) "升" else "降"
                val list = q.find()
                android.util.Log.d("ContactRepositoryObx", "  最新跟进($sortDesc): ${list.size}条, first=${list.firstOrNull()?.name}")
                list
            }
            3 -> {
                val q = if (ascending) {
                    contactBox.query().order(ContactObx_.lastCallDate).build()
                } else {
                    contactBox.query().orderDesc(ContactObx_.lastCallDate).build()
                }
                val sortDesc = if (ascending) "升" else "降"
                val list = q.find()
                android.util.Log.d("ContactRepositoryObx", "  最新通话($sortDesc): ${list.size}条, first=${list.firstOrNull()?.name}")
                list
            }
            else -> {
                // Any sortType outside 0..3 falls back to the same name ordering as 0, so an
                // unknown value still yields every contact.
                val q = if (ascending) {
                    contactBox.query().order(ContactObx_.name).build()
                } else {
                    contactBox.query().orderDesc(ContactObx_.name).build()
                }
                val list = q.find()
                android.util.Log.d("ContactRepositoryObx", "  默认名称排序: ${list.size}条, first=${list.firstOrNull()?.name}")
                list
            }
        }
        android.util.Log.d("ContactRepositoryObx", "  emit contacts: size=${contacts.size}")
        // Emitted from the IO dispatcher because of flowOn, so the query work stays off the
        // collector's thread.
        emit(contacts)
    }.flowOn(Dispatchers.IO)
    
    /**
     * Returns one page of the ordering chosen by sortType. Example: limit=20 and offset=40 give
     * the 41st to 60th contacts of that order, and a page past the end comes back empty.
     */
    suspend fun getContactsPaged(sortType: Int, ascending: Boolean, limit: Int, offset: Int): List<ContactObx> {
        android.util.Log.d("ContactRepositoryObx", "getContactsPaged: sortType=$sortType, ascending=$ascending, limit=$limit, offset=$offset")
        
        val totalCount = contactBox.count()

        
        // 先验证排序是否正确（使用简单查询）
        if (offset == 0) {
            // Runs only for the first page and only feeds the log with the first three names. It
            // does not affect the returned page.
            val testQuery = when (sortType) {
                0 -> if (ascending) contactBox.query().order(ContactObx_.name).build() else contactBox.query().orderDesc(ContactObx_.name).build()
                1 -> if (ascending) contactBox.query().order(ContactObx_.createdAt).build() else contactBox.query().orderDesc(ContactObx_.createdAt).build()
                2 -> if (ascending) contactBox.query().order(ContactObx_.lastFollowDate).build() else contactBox.query().orderDesc(ContactObx_.lastFollowDate).build()
                3 -> if (ascending) contactBox.query().order(ContactObx_.lastCallDate).build() else contactBox.query().orderDesc(ContactObx_.lastCallDate).build()
                else -> if (ascending) contactBox.query().order(ContactObx_.name).build() else contactBox.query().orderDesc(ContactObx_.name).build()
            }
            // find(offset, limit) skips offset results and returns at most limit of them; here
            // that is the first three.
            val testResults = testQuery.find(0, 3)
            android.util.Log.d("ContactRepositoryObx", " 验证排序（前3条）: ${testResults.map { it.name }}")
        }
        
        // Branches 1, 2, 3 and the fallback run their own paged find and return from inside the
        // when. Only sortType 0 yields a query value and continues to the code below it.
        val query = when (sortType) {
            0 -> {
                val q = if (ascending) {
                    contactBox.query().order(ContactObx_.name).build()
                } else {
                    contactBox.query().orderDesc(ContactObx_.name).build()
                }
                // Handed back to the outer query variable; the paging for the name ordering
                // happens after the when.
                q
            }
            1 -> {
                val q = if (ascending) {
                    contactBox.query().order(ContactObx_.createdAt).build()
                } else {
                    contactBox.query().orderDesc(ContactObx_.createdAt).build()
                }
                // Offset and limit are widened to Long because ObjectBox's paged find takes Long
                // arguments.
                val limited = q.find(offset.toLong(), limit.toLong())
                val sortDesc = if (ascending) "升" else "降"
                android.util.Log.d("ContactRepositoryObx", " 最新添加($sortDesc): 返回${limited.size}条, 第1条=${limited.firstOrNull()?.name}(createdAt=${limited.firstOrNull()?.createdAt}), 最后1条=${limited.lastOrNull()?.name}")
                return limited
            }
            2 -> {
                val q = if (ascending) {
                    contactBox.query().order(ContactObx_.lastFollowDate).build()
                } else {
                    contactBox.query().orderDesc(ContactObx_.lastFollowDate).build()
                }
                val limited = q.find(offset.toLong(), limit.toLong())
                val sortDesc = if (ascending) "升" else "降"
                android.util.Log.d("ContactRepositoryObx", " 最新跟进($sortDesc): 返回${limited.size}条, 第1条=${limited.firstOrNull()?.name}(lastFollow=${limited.firstOrNull()?.lastFollowDate})")
                return limited
            }
            3 -> {
                val q = if (ascending) {
                    contactBox.query().order(ContactObx_.lastCallDate).build()
                } else {
                    contactBox.query().orderDesc(ContactObx_.lastCallDate).build()
                }
                val limited = q.find(offset.toLong(), limit.toLong())
                val sortDesc = if (ascending) "升" else "降"
                android.util.Log.d("ContactRepositoryObx", " 最新通话($sortDesc): 返回${limited.size}条, 第1条=${limited.firstOrNull()?.name}")
                return limited
            }
            else -> {
                val q = if (ascending) {
                    contactBox.query().order(ContactObx_.name).build()
                } else {
                    contactBox.query().orderDesc(ContactObx_.name).build()
                }
                val limited = q.find(offset.toLong(), limit.toLong())
                android.util.Log.d("ContactRepositoryObx", " 默认排序: 返回${limited.size}条")
                return limited
            }
        }
        
        // Reached only for sortType 0, which applies the same offset and limit as the other
        // branches.
        val limited = query.find(offset.toLong(), limit.toLong())
        val sortDesc = if (ascending) "升" else "降"
        android.util.Log.d("ContactRepositoryObx", " 名称排序($sortDesc): 返回${limited.size}条, 第1条=${limited.firstOrNull()?.name}, 最后1条=${limited.lastOrNull()?.name}")
        return limited
    }
    
    /**
     * Box.get returns null when no contact has this id.
     */
    suspend fun getContactById(id: Long): ContactObx? {
        return contactBox.get(id)
    }
    
    /**
     * One-shot flow of the contacts whose categoryId equals the given value, always by name
     * ascending. There is no sortType here and no special meaning for -1.
     */
    fun getContactsByCategory(categoryId: Long): Flow<List<ContactObx>> = flow {
        val contacts = contactBox.query()
            .equal(ContactObx_.categoryId, categoryId)
            .order(ContactObx_.name)
            .build()
            .find()
        emit(contacts)
    }.flowOn(Dispatchers.IO)
    
    /**
     * Filters by category, applies the requested ordering and returns the whole list at once. A
     * sortType outside 0..3 matches no branch, so the list comes back without any ordering clause.
     */
    suspend fun getContactsByCategorySorted(categoryId: Long, sortType: Int, ascending: Boolean = true): List<ContactObx> {
        val startTime = System.currentTimeMillis()
        android.util.Log.d("ContactRepositoryObx", "分组查询开始: categoryId=$categoryId, sortType=$sortType, ascending=$ascending")

        android.util.Log.d("ContactRepositoryObx", "ObjectBox中总联系人: ${contactBox.count()}")

        // -1 selects uncategorized contacts through isNull. Any other value is an equality match
        // on categoryId.
        val query = if (categoryId == -1L) {
            android.util.Log.d("ContactRepositoryObx", "查询未分组联系人（categoryId IS NULL）")
            contactBox.query()
                .isNull(ContactObx_.categoryId)
        } else {
            val countBefore = contactBox.query()
                .equal(ContactObx_.categoryId, categoryId)
                .build()
                .count()
            android.util.Log.d("ContactRepositoryObx", "分类 $categoryId 下的联系人数量: $countBefore")

            // When the category is empty, every contact is loaded just to log which categoryIds
            // exist and how many are null. This only produces log output and does not change the
            // result.
            if (countBefore == 0L) {
                val allContacts = contactBox.query().build().find()
                val existingCategoryIds = allContacts.mapNotNull { it.categoryId }.distinct()
                android.util.Log.d("ContactRepositoryObx", "ObjectBox中存在的categoryId列表: ${existingCategoryIds.sorted()}")
                val nullCategoryCount = allContacts.count { it.categoryId == null }
                android.util.Log.d("ContactRepositoryObx", "categoryId为null的联系人数量: $nullCategoryCount")
            }
            
            contactBox.query()
                .equal(ContactObx_.categoryId, categoryId)
        }
        
        // QueryBuilder.order and orderDesc change the builder in place and return it, so the
        // ignored result of this when still leaves the ordering on query before build.
        when (sortType) {
            0 -> {
                if (ascending) {
                    query.order(ContactObx_.name)
                } else {
                    query.orderDesc(ContactObx_.name)
                }
            }
            1 -> {
                if (ascending) {
                    query.order(ContactObx_.createdAt)
                } else {
                    query.orderDesc(ContactObx_.createdAt)
                }
            }
            2 -> {
                if (ascending) {
                    query.order(ContactObx_.lastFollowDate)
                } else {
                    query.orderDesc(ContactObx_.lastFollowDate)
                }
            }
            3 -> {
                if (ascending) {
                    query.order(ContactObx_.lastCallDate)
                } else {
                    query.orderDesc(ContactObx_.lastCallDate)
                }
            }
        }
        
        // Only the first three results are logged after this; the whole list is returned.
        val contacts = query.build().find()
        val elapsed = System.currentTimeMillis() - startTime
        android.util.Log.d("ContactRepositoryObx", "分组查询完成: ${contacts.size}条, 耗时=${elapsed}ms")

        if (contacts.isNotEmpty()) {
            contacts.take(3).forEach { contact ->
                android.util.Log.d("ContactRepositoryObx", "联系人: id=${contact.id}, name=${contact.name}, categoryId=${contact.categoryId}")
            }
        }
        
        return contacts
    }
    
    /**
     * Shortcut for the descending case; it passes ascending=false and keeps the same category and
     * sortType handling.
     */
    suspend fun getContactsByCategorySortedDesc(categoryId: Long, sortType: Int): List<ContactObx> {
        return getContactsByCategorySorted(categoryId, sortType, false)
    }
    
    /**
     * Matches contacts whose basic fields contain the text, adds contacts whose follow-up content
     * contains it, merges both id sets, reloads the contacts by id and sorts them in memory. An
     * empty query returns the whole category, or every contact when categoryId is null.
     */
    fun searchContacts(query: String, categoryId: Long? = null, sortType: Int = 0, ascending: Boolean = true): Flow<List<ContactObx>> = flow {
        val startTime = System.currentTimeMillis()
        android.util.Log.d("ContactRepositoryObx", "搜索查询开始: query='$query', categoryId=$categoryId, sortType=$sortType, ascending=$ascending")

        // The ids of the contacts in scope. They are used only to restrict follow-up matches to
        // this category; the basic-info query applies the category condition on its own.
        val contactIds = if (categoryId != null) {
            val categoryQuery = when {
                categoryId == -1L -> contactBox.query().isNull(ContactObx_.categoryId)
                else -> contactBox.query().equal(ContactObx_.categoryId, categoryId)
            }
            categoryQuery.build().find().map { it.id }.toSet()
        } else {
            contactBox.query().build().find().map { it.id }.toSet()
        }
        android.util.Log.d("ContactRepositoryObx", "当前分类下的联系人ID数量: ${contactIds.size}")

        // Matching is case-sensitive substring matching on each field. Nothing is trimmed, so
        // leading or trailing spaces in the query take part in the match.
        val contactsFromBasicInfo = if (query.isNotEmpty()) {
            val queryBuilder = contactBox.query().apply {
                if (categoryId != null) {
                    when {
                        categoryId == -1L -> isNull(ContactObx_.categoryId)
                        else -> equal(ContactObx_.categoryId, categoryId)
                    }
                }
            }
            // The category condition from the apply block sits on the same builder ahead of this
            // chain of eight or-joined contains conditions.
            queryBuilder.contains(ContactObx_.name, query, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .or().contains(ContactObx_.phone, query, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .or().contains(ContactObx_.company, query, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .or().contains(ContactObx_.position, query, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .or().contains(ContactObx_.email, query, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .or().contains(ContactObx_.remark, query, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .or().contains(ContactObx_.birthday, query, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .or().contains(ContactObx_.address, query, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().find()
        } else {
            // With no search text, the category filter alone decides the result, and the follow-up
            // step below is skipped.
            if (categoryId != null) {
                when {
                    categoryId == -1L -> contactBox.query().isNull(ContactObx_.categoryId).build().find()
                    else -> contactBox.query().equal(ContactObx_.categoryId, categoryId).build().find()
                }
            } else {
                contactBox.query().build().find()
            }
        }

        // Follow-up content is searched across every contact, and the matches are then narrowed to
        // contactIds. When the category is empty, the follow-up box is not queried at all.
        val contactIdsFromFollowUps = if (query.isNotEmpty() && contactIds.isNotEmpty()) {
            val followUpBox = boxStore.boxFor(FollowUpObx::class.java)
            val followUps = followUpBox.query()
                .contains(FollowUpObx_.content, query, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build()
                .find()
            val followUpContactIds = followUps.map { it.contactId }
            // Several follow-ups of one contact reduce to a single id because the result becomes a
            // set.
            followUpContactIds.filter { it in contactIds }.toSet()
        } else {
            emptySet()
        }

        // A set union, so a contact found both in its own fields and in a follow-up shows up only
        // once.
        val allContactIds = (contactsFromBasicInfo.map { it.id }.toSet() + contactIdsFromFollowUps)

        // Each id is reloaded with its own get call, and mapNotNull drops any id whose contact is
        // gone by the time it is read.
        val contacts = if (allContactIds.isNotEmpty()) {
            allContactIds.mapNotNull { id ->
                contactBox.get(id)
            }
        } else {
            emptyList()
        }

        // Sorting happens in memory because the merged list no longer carries a database ordering.
        // sortedWith is stable, so equal keys keep the order of the id set.
        val uniqueContacts = when (sortType) {
            0 -> {
                if (ascending) {
                    // nullsLast on an ascending sort puts any null name at the end.
                    contacts.sortedWith(compareBy(nullsLast(naturalOrder<String>())) { it.name })
                } else {
                    // compareByDescending reverses the whole comparator, nullsLast included, so
                    // here any null name comes first.
                    contacts.sortedWith(compareByDescending(nullsLast(naturalOrder<String>())) { it.name })
                }
            }
            1 -> {
                if (ascending) {
                    // For the date sorts, nullsFirst ascending and nullsLast reversed both place a
                    // null key first. Example: keys null, 5, 9 give null, 5, 9 ascending and null,
                    // 9, 5 descending.
                    contacts.sortedWith(compareBy(nullsFirst(naturalOrder<Long>())) { it.createdAt })
                } else {
                    contacts.sortedWith(compareByDescending(nullsLast(naturalOrder<Long>())) { it.createdAt })
                }
            }
            2 -> {
                if (ascending) {
                    contacts.sortedWith(compareBy(nullsFirst(naturalOrder<Long>())) { it.lastFollowDate })
                } else {
                    contacts.sortedWith(compareByDescending(nullsLast(naturalOrder<Long>())) { it.lastFollowDate })
                }
            }
            3 -> {
                if (ascending) {
                    contacts.sortedWith(compareBy(nullsFirst(naturalOrder<Long>())) { it.lastCallDate })
                } else {
                    contacts.sortedWith(compareByDescending(nullsLast(naturalOrder<Long>())) { it.lastCallDate })
                }
            }
            else -> {
                // An unknown sortType gets ascending name order whatever the ascending flag says.
                contacts.sortedWith(compareBy(nullsLast(naturalOrder<String>())) { it.name })
            }
        }

        val elapsed = System.currentTimeMillis() - startTime
        android.util.Log.d("ContactRepositoryObx", "搜索查询完成: ${uniqueContacts.size}条（基本信息=${contactsFromBasicInfo.size}, 跟进记录=${contactIdsFromFollowUps.size}）, 耗时=${elapsed}ms")
        emit(uniqueContacts)
    }.flowOn(Dispatchers.IO)
    
    /**
     * Returns the id that Box.put reports. ObjectBox gives a new id to an object whose id is 0,
     * and an existing id overwrites that record.
     */
    suspend fun insertContact(contact: ContactObx): Long {
        return contactBox.put(contact)
    }
    
    /**
     * One put per contact; the returned ids are in the same order as the input list.
     */
    suspend fun insertContacts(contacts: List<ContactObx>): List<Long> {
        return contacts.map { contactBox.put(it) }
    }
    
    /**
     * Stamps updatedAt just before writing. insertContact and the single-field updaters further
     * down do not stamp it.
     */
    suspend fun updateContact(contact: ContactObx) {
        contact.updatedAt = System.currentTimeMillis()
        contactBox.put(contact)
    }
    
    /**
     * Related data goes first, while the contact's id is still known, and the contact record is
     * removed after it.
     */
    suspend fun deleteContact(contact: ContactObx) {
        val contactId = contact.id
        
        deleteRelatedData(contactId)
        
        contactBox.remove(contact)
    }
    
    /**
     * Same cascade as deleteContact, for callers that have only the id. If no contact has that id,
     * the related rows matching it are still removed.
     */
    suspend fun deleteContactById(id: Long) {
        deleteRelatedData(id)
        contactBox.remove(id)
    }
    
    /**
     * Removes every row that points at the contact: follow-up comments, follow-ups, relationships
     * on either side, note links and reminders. Each removal is a separate query with its own
     * remove call.
     */
    private suspend fun deleteRelatedData(contactId: Long) {
        val followUpBox = boxStore.boxFor(FollowUpObx::class.java)
        val followUpCommentBox = boxStore.boxFor(FollowUpCommentObx::class.java)
        
        val followUps = followUpBox.query()
            .equal(FollowUpObx_.contactId, contactId)
            .build()
            .find()
        
        // Comments are found through their follow-up's id, so they must be removed while the
        // follow-ups still exist. Once the follow-ups are gone, there is no way left to find these
        // comments.
        followUps.forEach { followUp ->
            followUpCommentBox.query()
                .equal(FollowUpCommentObx_.followUpId, followUp.id)
                .build()
                .remove()
        }
        
        // The follow-ups were already loaded above; this second query by contactId removes them in
        // bulk.
        followUpBox.query()
            .equal(FollowUpObx_.contactId, contactId)
            .build()
            .remove()
        
        val relationshipBox = boxStore.boxFor(RelationshipObx::class.java)
        // A relationship is removed when the contact appears as either contactId1 or contactId2.
        relationshipBox.query()
            .equal(RelationshipObx_.contactId1, contactId)
            .or()
            .equal(RelationshipObx_.contactId2, contactId)
            .build()
            .remove()
        
        val noteContactBox = boxStore.boxFor(NoteContactObx::class.java)
        noteContactBox.query()
            .equal(NoteContactObx_.contactId, contactId)
            .build()
            .remove()
        
        val reminderBox = boxStore.boxFor(ReminderObx::class.java)
        reminderBox.query()
            .equal(ReminderObx_.contactId, contactId)
            .build()
            .remove()
    }
    
    suspend fun getTotalCount(): Long {
        return contactBox.count()
    }
    
    // 通话相关功能
    suspend fun findContactByPhone(phoneNumber: String): ContactObx? {
        // The contains query only narrows the candidates. The final match must equal one of the
        // trimmed ";" tokens exactly. Example: a stored "123; 4567" searched with "456" passes
        // contains, but neither "123" nor "4567" equals "456", so the result is null.
        return contactBox.query()
            .contains(ContactObx_.phone, phoneNumber, QueryBuilder.StringOrder.CASE_SENSITIVE)
            .build()
            .find()
            .firstOrNull { c -> c.phone?.split(";")?.any { it.trim() == phoneNumber } == true }
    }
    
    /**
     * Ordered by the birthday value itself; birthday is matched as a string in searchContacts, so
     * the order is by text.
     */
    fun getContactsWithBirthday(): Flow<List<ContactObx>> = flow {
        val contacts = contactBox.query()
            .notNull(ContactObx_.birthday)
            .order(ContactObx_.birthday)
            .build()
            .find()
        emit(contacts)
    }.flowOn(Dispatchers.IO)
    
    /**
     * A missing id is silently ignored. Only lastFollowDate changes, and updatedAt stays as it
     * was.
     */
    suspend fun updateLastFollowDate(contactId: Long, lastFollowDate: Long) {
        val contact = contactBox.get(contactId)
        contact?.let {
            it.lastFollowDate = lastFollowDate
            contactBox.put(it)
        }
    }
    
    /**
     * Same pattern as updateLastFollowDate, applied to lastCallDate.
     */
    suspend fun updateLastCallDate(contactId: Long, lastCallDate: Long) {
        val contact = contactBox.get(contactId)
        contact?.let {
            it.lastCallDate = lastCallDate
            contactBox.put(it)
        }
    }
    
    /**
     * Both values are written together and may be null, which clears the stored summary and its
     * date.
     */
    suspend fun updateLatestFollowUp(contactId: Long, latestFollowUp: String?, latestFollowUpDate: Long?) {
        val contact = contactBox.get(contactId)
        contact?.let {
            it.latestFollowUp = latestFollowUp
            it.latestFollowUpDate = latestFollowUpDate
            contactBox.put(it)
        }
    }
    
    /**
     * Moves every contact of one category to another in a single bulk put. -1 as oldCategoryId
     * selects uncategorized contacts, and a null newCategoryId makes the contacts uncategorized.
     */
    suspend fun updateContactsCategory(oldCategoryId: Long, newCategoryId: Long?) {
        val query = if (oldCategoryId == -1L) {
            contactBox.query().isNull(ContactObx_.categoryId)
        } else {
            contactBox.query().equal(ContactObx_.categoryId, oldCategoryId)
        }
        
        val contacts = query.build().find()
        contacts.forEach { it.categoryId = newCategoryId }
        contactBox.put(contacts)
    }
    
    /**
     * Loads all listed ids in one call and writes them back in one call with the new category;
     * null clears it.
     */
    suspend fun updateContactsByIds(contactIds: List<Long>, categoryId: Long?) {
        val contacts = contactBox.get(contactIds.toLongArray())
        contacts.forEach { it.categoryId = categoryId }
        contactBox.put(contacts)
    }
    
    // 联系人合并相关方法
    /**
     * 查找所有可能重复的联系人对
     * 基于电话号码
     */
    suspend fun findDuplicateContacts(): List<Pair<ContactObx, List<ContactObx>>> {
        // Loads every contact and groups them by single phone number, with each ";"-separated,
        // trimmed and non-empty token as its own key.
        val allContacts = contactBox.query().build().find()
        val duplicateGroups = mutableMapOf<String, MutableList<ContactObx>>()
        
        // 按电话号码分组（最准确的方式）
        allContacts.forEach { contact ->
            contact.phone?.let { phone ->
                val phoneList = phone.split(";").map { it.trim() }.filter { it.isNotEmpty() }
                // A contact with several numbers joins several groups, so the same contact can
                // turn up in more than one group.
                phoneList.forEach { singlePhone ->
                    duplicateGroups.getOrPut(singlePhone) { mutableListOf() }.add(contact)
                }
            }
        }
        
        // 过滤出真正的重复组（同一个电话对应多个联系人），已归入某组的联系人不再作为主联系人
        val result = mutableListOf<Pair<ContactObx, List<ContactObx>>>()
        // Ids of every contact already placed in a reported group. Groups are visited in the map's
        // insertion order, which is the order the numbers were first seen.
        val processedIds = mutableSetOf<Long>()
        duplicateGroups.values.forEach { group ->
            if (group.size > 1) {
                val primary = group.first()
                // A group is skipped only when its first member was already used. Example: A has
                // 111; B has 111 and 222; C has 222. Group 111 gives (A, [B]) and marks A and B.
                // Group 222 starts with B, so it is skipped and C is not reported.
                if (primary.id !in processedIds) {
                    val duplicates = group.drop(1)
                    result.add(primary to duplicates)
                    group.forEach { processedIds.add(it.id) }
                }
            }
        }
        
        return result
    }
    
    /**
     * 查找指定联系人的所有重复联系人
     */
    suspend fun findDuplicatesForContact(contact: ContactObx): List<ContactObx> {
        // Scans every contact, so the cost grows with the size of the box rather than with the
        // number of matches.
        val allContacts = contactBox.query().build().find()
        val duplicates = mutableListOf<ContactObx>()
        // Seeded with the contact's own id, so the contact is never reported as its own duplicate.
        val existingContactIds = mutableSetOf<Long>()
        existingContactIds.add(contact.id)
        
        // 基于电话号码查找
        val contactPhones = mutableSetOf<String>()
        contact.phone?.let { phone ->
            phone.split(";").forEach { 
                val trimmed = it.trim()
                if (trimmed.isNotEmpty()) {
                    contactPhones.add(trimmed)
                }
            }
        }
        
        // A contact counts as a duplicate when any of its trimmed tokens equals any token of the
        // given contact's phone. With no phone on the given contact, the result is always empty.
        allContacts.forEach { other ->
            if (other.id != contact.id && other.id !in existingContactIds) {
                var isDuplicate = false
                
                // 电话号码完全匹配
                other.phone?.let { otherPhone ->
                    val otherPhones = otherPhone.split(";").map { it.trim() }.filter { it.isNotEmpty() }
                    if (otherPhones.any { contactPhones.contains(it) }) {
                        isDuplicate = true
                    }
                }
                
                if (isDuplicate) {
                    duplicates.add(other)
                    existingContactIds.add(other.id)
                }
            }
        }
        
        return duplicates
    }
    
    /**
     * 合并两个联系人（target 为保留的主联系人，source 为被合并的联系人）
     * 返回合并后的联系人
     */
    suspend fun mergeContacts(target: ContactObx, source: ContactObx): ContactObx {
        // 合并电话号码（去重）
        val targetPhones = target.phone?.split("; ")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        // Unlike the lookups above, these splits use "; " with a space. The phones of both
        // contacts are joined in target-then-source order, and distinct keeps only the first copy
        // of each number.
        val sourcePhones = source.phone?.split("; ")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        val mergedPhones = (targetPhones + sourcePhones).distinct().joinToString("; ")
        
        // 电话标签：优先使用主联系人的标签，如果没有则使用被合并联系人的
        val targetLabels = target.phoneLabels?.split("; ")?.map { it.trim() } ?: emptyList()
        val sourceLabels = source.phoneLabels?.split("; ")?.map { it.trim() } ?: emptyList()
        val mergedLabels = mutableListOf<String>()
        // Labels line up with phones by position. Example: target "111; 222" with labels "Work; ",
        // and source "222; 333" with labels "Mobile; Home", merge to "111; 222; 333" labelled
        // "Work; Mobile; Home". The blank target label for 222 falls through to the source's
        // label.
        mergedPhones.split("; ").forEachIndexed { index, phone ->
            // 尝试从两个联系人中找到对应的标签
            val targetIdx = targetPhones.indexOf(phone)
            val sourceIdx = sourcePhones.indexOf(phone)
            val label = when {
                targetIdx >= 0 && targetIdx < targetLabels.size && targetLabels[targetIdx].isNotBlank() -> 
                    targetLabels[targetIdx]
                sourceIdx >= 0 && sourceIdx < sourceLabels.size && sourceLabels[sourceIdx].isNotBlank() -> 
                    sourceLabels[sourceIdx]
                else -> ""
            }
            mergedLabels.add(label)
        }
        // When neither contact has a phone, mergedPhones is "" and the single empty label leaves
        // this empty too, so phoneLabels ends up null while phone is stored as "".
        val mergedPhoneLabels = mergedLabels.joinToString("; ")
        
        // 合并其他信息（优先使用非空值）
        val mergedEmail = target.email ?: source.email
        val mergedCompany = target.company ?: source.company
        val mergedPosition = target.position ?: source.position
        val mergedAddress = target.address ?: source.address
        
        // 合并备注（合并两个备注，用换行分隔）
        val mergedRemark = when {
            // Both remarks are kept, target first, when both exist. The result is null only if
            // both are null.
            target.remark == null -> source.remark
            source.remark == null -> target.remark
            else -> "${target.remark}\n${source.remark}"
        }
        
        // 合并生日（优先使用非空值）
        val mergedBirthday = target.birthday ?: source.birthday
        
        // 分组：优先使用主联系人的分组
        val mergedCategoryId = target.categoryId ?: source.categoryId
        
        // 跟进记录：优先使用较新的
        val mergedLatestFollowUp = when {
            // On equal dates the target's text wins. If only the target has a date, or neither
            // does, the target's text is used.
            target.latestFollowUpDate != null && source.latestFollowUpDate != null -> {
                if (target.latestFollowUpDate!! >= source.latestFollowUpDate!!) {
                    target.latestFollowUp
                } else {
                    source.latestFollowUp
                }
            }
            source.latestFollowUpDate != null -> source.latestFollowUp
            else -> target.latestFollowUp
        }
        // Decided by the same rules as the text above, so the summary text and its date always
        // come from the same contact.
        val mergedLatestFollowUpDate = when {
            target.latestFollowUpDate != null && source.latestFollowUpDate != null -> {
                if (target.latestFollowUpDate!! >= source.latestFollowUpDate!!) {
                    target.latestFollowUpDate
                } else {
                    source.latestFollowUpDate
                }
            }
            source.latestFollowUpDate != null -> source.latestFollowUpDate
            else -> target.latestFollowUpDate
        }
        
        // 最后跟进日期：优先使用较新的
        val mergedLastFollowDate = if (target.lastFollowDate >= source.lastFollowDate) {
            // A plain >= comparison, so on a tie the target's value is kept.
            target.lastFollowDate
        } else {
            source.lastFollowDate
        }
        
        // 最后通话日期：优先使用较新的
        val mergedLastCallDate = if (target.lastCallDate >= source.lastCallDate) {
            target.lastCallDate
        } else {
            source.lastCallDate
        }
        
        // 更新主联系人
        val mergedContact = target.copy(
            phone = mergedPhones,
            phoneLabels = mergedPhoneLabels.ifEmpty { null },
            email = mergedEmail,
            company = mergedCompany,
            position = mergedPosition,
            address = mergedAddress,
            birthday = mergedBirthday,
            categoryId = mergedCategoryId,
            remark = mergedRemark,
            updatedAt = System.currentTimeMillis(),
            lastCallDate = mergedLastCallDate,
            lastFollowDate = mergedLastFollowDate,
            latestFollowUp = mergedLatestFollowUp,
            latestFollowUpDate = mergedLatestFollowUpDate
        )
        
        // The copy keeps the target's id but has not been written. This method neither stores the
        // result nor removes source.
        return mergedContact
    }

    /**
     * Only favorites, newest createdAt first, emitted once.
     */
    fun getFavoriteContacts(): Flow<List<ContactObx>> = flow {
        val contacts = contactBox.query()
            .equal(ContactObx_.isFavorite, true)
            .orderDesc(ContactObx_.createdAt)
            .build()
            .find()
        emit(contacts)
    }.flowOn(Dispatchers.IO)

    /**
     * Flips the flag and stamps updatedAt. Calling it twice restores the original flag, and a
     * missing id does nothing.
     */
    suspend fun toggleFavorite(contactId: Long) {
        val contact = contactBox.get(contactId)
        contact?.let {
            it.isFavorite = !it.isFavorite
            it.updatedAt = System.currentTimeMillis()
            contactBox.put(it)
        }
    }

    /**
     * Returns every trimmed, non-empty token from every contact's phone field.
     */
    suspend fun getAllExistingPhones(): List<String> {
        val allContacts = contactBox.query().build().find()
        val phones = mutableListOf<String>()
        allContacts.forEach { contact ->
            contact.phone?.let { phone ->
                val phoneList = phone.split(";").map { it.trim() }.filter { it.isNotEmpty() }
                phones.addAll(phoneList)
            }
        }
        // Duplicates are not removed. Example: two contacts that both list "123" contribute "123"
        // twice.
        return phones
    }
}
