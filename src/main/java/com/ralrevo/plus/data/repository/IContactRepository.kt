/*
 * Declares the contract for storing, querying, merging and bulk-updating contacts. Ids are Int at
 * this level. Methods that return Flow give a stream of contact lists, while suspend methods
 * return a single result. Sorting is selected by Int sortType codes whose meaning is set by the
 * implementation.
 */
package com.ralrevo.plus.data.repository

import com.ralrevo.plus.data.model.Contact
import kotlinx.coroutines.flow.Flow

/**
 * 联系人仓库接口
 */
interface IContactRepository {
    suspend fun insertContact(contact: Contact): Long
    /**
     * It is not suspend, so it must finish on the caller's thread and return the new id before the
     * call returns.
     */
    fun insertContactSync(contact: Contact): Long
    suspend fun insertContacts(contacts: List<Contact>): List<Long>
    suspend fun updateContact(contact: Contact)
    suspend fun deleteContact(contact: Contact)
    suspend fun deleteContactById(id: Int)
    suspend fun getContactById(id: Int): Contact?
    suspend fun getAllExistingPhones(): List<String>
    suspend fun getImportedSystemContactIds(): List<String>
    fun getAllContacts(sortType: Int, ascending: Boolean): Flow<List<Contact>>
    /**
     * Paging works through limit and offset, and getTotalCount gives the total needed to know when
     * the last page is reached.
     */
    suspend fun getContactsPaged(sortType: Int, ascending: Boolean, limit: Int, offset: Int): List<Contact>
    suspend fun getTotalCount(): Int
    /**
     * categoryId is nullable here, but it is not nullable in getContactsByCategorySortedDesc.
     */
    fun searchContactsByCategoryDesc(categoryId: Int?, query: String, sortType: Int): Flow<List<Contact>>
    suspend fun getContactsByCategorySortedDesc(categoryId: Int, sortType: Int): List<Contact>
    fun searchContactsByCategory(categoryId: Int?, query: String, sortType: Int): Flow<List<Contact>>
    fun getContactsByCategory(categoryId: Int): Flow<List<Contact>>
    suspend fun getContactsByCategorySorted(categoryId: Int, sortType: Int, ascending: Boolean = true): List<Contact>
    fun searchContacts(query: String): Flow<List<Contact>>
    /**
     * A call such as searchContacts("a") resolves to the one-parameter overload above, because
     * Kotlin prefers the candidate that needs no default arguments.
     */
    fun searchContacts(
        query: String,
        categoryId: Int? = null,
        sortType: Int = 0,
        ascending: Boolean = true
    ): Flow<List<Contact>>
    /**
     * Accepts null as the new category for every contact currently in oldCategoryId.
     */
    suspend fun updateContactsCategory(oldCategoryId: Int, newCategoryId: Int?)
    suspend fun updateLastCallDate(contactId: Int, lastCallDate: Long)
    suspend fun updateLastFollowDate(contactId: Int, lastFollowDate: Long)
    suspend fun updateLatestFollowUp(contactId: Int, latestFollowUp: String, latestFollowUpDate: Long?)
    /**
     * Each pair holds one contact and the list of contacts grouped with it as duplicates.
     */
    suspend fun findDuplicateContacts(): List<Pair<Contact, List<Contact>>>
    /**
     * The merged contact is returned, so callers receive the combined record as a value.
     */
    suspend fun mergeContacts(target: Contact, source: Contact): Contact
    suspend fun findContactByPhone(phoneNumber: String): Contact?
    suspend fun getContactsByIds(ids: List<Int>): List<Contact>
    suspend fun updateContactsByIds(contactIds: List<Int>, categoryId: Int?)
    fun getContactsWithBirthday(): Flow<List<Contact>>
}
