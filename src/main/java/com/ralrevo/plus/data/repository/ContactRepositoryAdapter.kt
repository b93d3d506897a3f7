/*
 * Wraps an ObjectBox-backed contact store so that callers work only with the Contact model. Each
 * call converts Contact to ContactObx and back through the DataMapper extension functions. Int ids
 * are widened to Long before delegation, and the Long total is narrowed to Int on return. Flow
 * results are converted lazily, with each emitted list mapped as it arrives, while suspend calls
 * convert their result once.
 */
package com.ralrevo.plus.data.repository

import com.ralrevo.plus.data.repository.DataMapper.toContact
import com.ralrevo.plus.data.repository.DataMapper.toContactObx
import com.ralrevo.plus.data.repository.DataMapper.toContacts
import android.content.Context
import com.ralrevo.plus.data.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * ContactRepository 适配器
 * 使用 ObjectBox 进行数据操作
 */
class ContactRepositoryAdapter(context: Context) {

    /**
     * Single backing store built from the given context; every method below delegates to this
     * instance.
     */
    private val obxRepository = ContactRepositoryObx(context)

    fun getAllContacts(sortType: Int, ascending: Boolean): Flow<List<Contact>> {
        // 使用默认排序参数查询，并转换为 Contact 模型
        return obxRepository.getAllContacts().map { list ->
            list.toContacts()
        }
    }

    suspend fun insertContact(contact: Contact): Long {
        val contactObx = contact.toContactObx()
        // Returns whatever id the ObjectBox insert produces for the converted entity.
        return obxRepository.insertContact(contactObx)
    }

    suspend fun updateContact(contact: Contact) {
        val contactObx = contact.toContactObx()
        obxRepository.updateContact(contactObx)
    }

    suspend fun deleteContact(contact: Contact) {
        val contactObx = contact.toContactObx()
        obxRepository.deleteContact(contactObx)
    }

    suspend fun getContactById(id: Int): Contact? {
        // Widens the Int id, so 5 becomes 5L; a missing entity yields null rather than an
        // exception.
        val contactObx = obxRepository.getContactById(id.toLong())
        return contactObx?.let { it.toContact() }
    }

    fun searchContacts(
        query: String,
        categoryId: Int?,
        sortType: Int,
        ascending: Boolean
    ): Flow<List<Contact>> {
        // 转换为 Contact 模型
        return obxRepository.searchContacts(query, categoryId?.toLong(), sortType, ascending)
            .map { list ->
                list.toContacts()
            }
    }

    suspend fun updateLastCallDate(contactId: Int, date: Long) {
        obxRepository.updateLastCallDate(contactId.toLong(), date)
    }

    suspend fun updateLastFollowDate(contactId: Int, date: Long) {
        obxRepository.updateLastFollowDate(contactId.toLong(), date)
    }

    suspend fun updateLatestFollowUp(contactId: Int, latestFollowUp: String?, latestFollowUpDate: Long?) {
        obxRepository.updateLatestFollowUp(contactId.toLong(), latestFollowUp, latestFollowUpDate)
    }

    suspend fun getContactsPaged(sortType: Int, ascending: Boolean, pageSize: Int, offset: Int): List<Contact> {
        // pageSize and offset pass through unchanged; only each returned entity is converted.
        return obxRepository.getContactsPaged(sortType, ascending, pageSize, offset)
            .map { it.toContact() }
    }

    suspend fun getTotalCount(): Int {
        // toInt() keeps the low 32 bits, so a count above Int.MAX_VALUE would come back wrapped.
        return obxRepository.getTotalCount().toInt()
    }

    suspend fun getContactsByIds(ids: List<Int>): List<Contact> {
        // 尚未实现，始终返回空列表
        return emptyList()
    }

    suspend fun getContactsByCategorySorted(categoryId: Int, sortType: Int, ascending: Boolean = true): List<Contact> {
        return obxRepository.getContactsByCategorySorted(categoryId.toLong(), sortType, ascending)
            .map { it.toContact() }
    }

    fun getContactsWithBirthday(): Flow<List<Contact>> {
        return obxRepository.getContactsWithBirthday()
            .map { it.toContacts() }
    }

    suspend fun insertContacts(contacts: List<Contact>): List<Long> {
        val contactsObx = contacts.map { it.toContactObx() }
        // The returned id list comes straight from the store; the input order is kept by map
        // before insertion.
        return obxRepository.insertContacts(contactsObx)
    }

    suspend fun deleteContactById(id: Int) {
        obxRepository.deleteContactById(id.toLong())
    }

    suspend fun getImportedSystemContactIds(): List<String> {
        // 已保存联系人中来自系统通讯录的ID
        return obxRepository.getAllContacts().first().mapNotNull { it.systemContactId }
    }

    suspend fun findContactByPhone(phoneNumber: String): Contact? {
        val contactObx = obxRepository.findContactByPhone(phoneNumber)
        return contactObx?.let { it.toContact() }
    }

    suspend fun findDuplicateContacts(): List<Pair<Contact, List<Contact>>> {
        // Each pair of primary contact and its duplicates is converted element by element, keeping
        // the store's grouping and order.
        return obxRepository.findDuplicateContacts()
            .map { (main, duplicates) ->
                Pair(
                    main.toContact(),
                    duplicates.map { it.toContact() }
                )
            }
    }

    suspend fun updateContactsCategory(oldCategoryId: Int, newCategoryId: Int?) {
        // A null newCategoryId is passed on as null.
        obxRepository.updateContactsCategory(oldCategoryId.toLong(), newCategoryId?.toLong())
    }

    suspend fun updateContactsByIds(contactIds: List<Int>, categoryId: Int?) {
        // Every id is widened before the batch update, and a null categoryId stays null.
        obxRepository.updateContactsByIds(contactIds.map { it.toLong() }, categoryId?.toLong())
    }

    suspend fun getAllExistingPhones(): List<String> {
        return obxRepository.getAllExistingPhones()
    }

    suspend fun mergeContacts(target: Contact, source: Contact): Contact {
        val targetObx = target.toContactObx()
        val sourceObx = source.toContactObx()
        // The merged result comes from the store and is converted back, so callers should use the
        // return value rather than the Contact objects they passed in.
        val merged = obxRepository.mergeContacts(targetObx, sourceObx)
        return merged.toContact()
    }

    suspend fun findDuplicatesForContact(contact: Contact): List<Contact> {
        val contactObx = contact.toContactObx()
        return obxRepository.findDuplicatesForContact(contactObx)
            .map { it.toContact() }
    }

    fun getFavoriteContacts(): Flow<List<Contact>> {
        return obxRepository.getFavoriteContacts()
            .map { it.toContacts() }
    }

    suspend fun toggleFavorite(contactId: Int) {
        // Only the id is sent, so the store reads the current favorite state itself before
        // flipping it.
        obxRepository.toggleFavorite(contactId.toLong())
    }
}
