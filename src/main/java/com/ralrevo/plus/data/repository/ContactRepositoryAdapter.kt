package com.ralrevo.plus.data.repository

import android.content.Context
import com.ralrevo.plus.data.model.Contact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * ContactRepository 适配器
 * 使用 ObjectBox 进行数据操作
 */
class ContactRepositoryAdapter(context: Context) {

    private val obxRepository = ContactRepositoryObx(context)

    /**
     * Every emission of the ObjectBox flow is converted again, so collectors always receive
     * Contact models and never the ObjectBox entities.
     */
    fun getAllContacts(sortType: Int, ascending: Boolean): Flow<List<Contact>> {
        // 使用默认排序参数查询，并转换为 Contact 模型
        return obxRepository.getAllContacts().map { list ->
            DataMapper.toContacts(list)
        }
    }

    suspend fun insertContact(contact: Contact): Long {
        val contactObx = DataMapper.toContactObx(contact)
        return obxRepository.insertContact(contactObx)
    }

    suspend fun updateContact(contact: Contact) {
        val contactObx = DataMapper.toContactObx(contact)
        obxRepository.updateContact(contactObx)
    }

    suspend fun deleteContact(contact: Contact) {
        val contactObx = DataMapper.toContactObx(contact)
        obxRepository.deleteContact(contactObx)
    }

    /**
     * A missing record yields null without calling the mapper.
     */
    suspend fun getContactById(id: Int): Contact? {
        val contactObx = obxRepository.getContactById(id)
        return contactObx?.let { DataMapper.toContact(it) }
    }

    /**
     * A null categoryId stays null through the Long conversion, so the repository receives no
     * category filter value.
     */
    fun searchContacts(
        query: String,
        categoryId: Int?,
        sortType: Int,
        ascending: Boolean
    ): Flow<List<Contact>> {
        // 转换为 Contact 模型
        return obxRepository.searchContacts(query, categoryId?.toLong(), sortType, ascending)
            .map { list ->
                DataMapper.toContacts(list)
            }
    }

    suspend fun updateLastCallDate(contactId: Int, date: Long) {
        obxRepository.updateLastCallDate(contactId, date)
    }

    suspend fun updateLastFollowDate(contactId: Int, date: Long) {
        obxRepository.updateLastFollowDate(contactId, date)
    }

    suspend fun updateLatestFollowUp(contactId: Int, latestFollowUp: String?, latestFollowUpDate: Long?) {
        obxRepository.updateLatestFollowUp(contactId, latestFollowUp, latestFollowUpDate)
    }

    suspend fun getContactsPaged(sortType: Int, ascending: Boolean, limit: Int, offset: Int): List<Contact> {
        return obxRepository.getContactsPaged(sortType, ascending, limit, offset)
            .map { DataMapper.toContact(it) }
    }

    suspend fun getTotalCount(): Int {
        // The Long count is narrowed to Int, so a count above Int.MAX_VALUE would wrap.
        return obxRepository.getTotalCount().toInt()
    }

    suspend fun getContactsByIds(ids: List<Int>): List<Contact> {
        // 尚未实现，始终返回空列表
        return emptyList()
    }

    suspend fun getContactsByCategorySorted(categoryId: Int, sortType: Int, ascending: Boolean = true): List<Contact> {
        return obxRepository.getContactsByCategorySorted(categoryId, sortType, ascending)
            .map { DataMapper.toContact(it) }
    }

    fun getContactsWithBirthday(): Flow<List<Contact>> {
        return obxRepository.getContactsWithBirthday()
            .map { DataMapper.toContacts(it) }
    }

    /**
     * Entities are converted in input order; the id list is whatever the repository returns.
     */
    suspend fun insertContacts(contacts: List<Contact>): List<Long> {
        val contactsObx = contacts.map { DataMapper.toContactObx(it) }
        return obxRepository.insertContacts(contactsObx)
    }

    suspend fun deleteContactById(id: Int) {
        obxRepository.deleteContactById(id)
    }

    suspend fun getImportedSystemContactIds(): List<String> {
        // 尚未实现，始终返回空列表
        return emptyList()
    }

    suspend fun findContactByPhone(phoneNumber: String): Contact? {
        val contactObx = obxRepository.findContactByPhone(phoneNumber)
        return contactObx?.let { DataMapper.toContact(it) }
    }

    /**
     * The grouping is kept: each main contact stays paired with its own converted duplicates, in
     * the repository's order.
     */
    suspend fun findDuplicateContacts(): List<Pair<Contact, List<Contact>>> {
        return obxRepository.findDuplicateContacts()
            .map { (main, duplicates) ->
                Pair(
                    DataMapper.toContact(main),
                    duplicates.map { DataMapper.toContact(it) }
                )
            }
    }

    /**
     * A null newCategoryId stays null after conversion rather than becoming a numeric id.
     */
    suspend fun updateContactsCategory(oldCategoryId: Int, newCategoryId: Int?) {
        obxRepository.updateContactsCategory(oldCategoryId, newCategoryId?.toLong())
    }

    /**
     * Ids are widened from Int to Long; an empty list is passed through unchanged.
     */
    suspend fun updateContactsByIds(contactIds: List<Int>, categoryId: Int?) {
        obxRepository.updateContactsByIds(contactIds.map { it.toLong() }, categoryId?.toLong())
    }

    suspend fun getAllExistingPhones(): List<String> {
        return obxRepository.getAllExistingPhones()
    }

    /**
     * The result is the merged record returned by the repository, not either argument converted
     * back.
     */
    suspend fun mergeContacts(target: Contact, source: Contact): Contact {
        val targetObx = DataMapper.toContactObx(target)
        val sourceObx = DataMapper.toContactObx(source)
        val merged = obxRepository.mergeContacts(targetObx, sourceObx)
        return DataMapper.toContact(merged)
    }

    suspend fun findDuplicatesForContact(contact: Contact): List<Contact> {
        val contactObx = DataMapper.toContactObx(contact)
        return obxRepository.findDuplicatesForContact(contactObx)
            .map { DataMapper.toContact(it) }
    }

    fun getFavoriteContacts(): Flow<List<Contact>> {
        return obxRepository.getFavoriteContacts()
            .map { DataMapper.toContacts(it) }
    }

    suspend fun toggleFavorite(contactId: Int) {
        obxRepository.toggleFavorite(contactId)
    }
}
