/*
 * Holds the state behind the contact screens: a paged contact list, repository-backed lists for
 * all contacts, search results and favorites, category counts, and cached follow-up summaries.
 * Sort order, search inputs and a timestamp refresh signal are MutableStateFlows. The derived
 * lists re-query the repository through flatMapLatest whenever any of these change. The paged
 * list, by contrast, changes only through explicit calls that reset or advance currentOffset.
 * Writes go through the repository, patch the in-memory caches, schedule or cancel birthday
 * reminders, and bump the refresh signal so the derived lists query again.
 */
package com.ralrevo.plus.viewmodel

import com.ralrevo.plus.data.repository.DataMapper.toCategories
import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.repository.ContactRepositoryAdapter
import com.ralrevo.plus.data.repository.FollowUpRepositoryAdapter
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.ui.screens.queryCallLogEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Built with the application context by Factory below. Its coroutines run in viewModelScope, so
 * loads still pending are cancelled when the ViewModel is cleared. The plain mutable maps are
 * written from those coroutines and read by the synchronous getters.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ContactViewModel(
    private val appContext: Context
) : ViewModel() {

    /**
     * Both repositories are resolved once at construction; every repository call in this class
     * goes through these references, apart from the ObjectBox box in preloadFollowUps and the
     * category sources in loadCategoryContactCounts.
     */
    private val repository: ContactRepositoryAdapter = ServiceLocator.getContactRepository(appContext)

    /**
     * Typed Any; cancelReminder and reactivateReminder cast it and skip the update when it is not
     * a FollowUpRepositoryAdapter.
     */
    private val followUpRepository: Any = ServiceLocator.getFollowUpRepository(appContext)

    private val isUsingObjectBox: Boolean = followUpRepository is FollowUpRepositoryAdapter

    /**
     * Sort type and direction feed allContacts, searchResults and every paged query; what each
     * sortType number means is decided by the repository.
     */
    private val _sortType = MutableStateFlow(0)
    private val _sortAscending = MutableStateFlow(true)

    /**
     * Null means no refreshContacts or sort change has filled it yet, as distinct from an empty
     * page; after one it holds the first 20 contacts of the reloaded page.
     */
    private val _quickContacts = MutableStateFlow<List<Contact>?>(null)
    val quickContacts: StateFlow<List<Contact>?> = _quickContacts

    /**
     * Replaced by first-page loads, grown by appended pages, and filtered when contacts are
     * deleted.
     */
    private val _pagedContacts = MutableStateFlow<List<Contact>>(emptyList())
    val pagedContacts: StateFlow<List<Contact>> = _pagedContacts

    private val _totalCount = MutableStateFlow(0)
    val totalCount: StateFlow<Int> = _totalCount

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore

    /**
     * Rows per paged query, and also the offset set after a first-page load: after a refresh
     * currentOffset is 100, so the next loadMoreContacts asks for rows from offset 100 with a
     * limit of 100.
     */
    private val pageSize = 100
    private val maxInMemory = 5000

    /**
     * Only changes of this value matter, never the value itself. StateFlow drops an assignment
     * equal to its current value, so two bumps within the same millisecond emit once.
     */
    private val _refreshSignal = MutableStateFlow(0L)

    /**
     * A change to sort type, direction or refresh signal cancels the previous repository flow and
     * subscribes to getAllContacts with the new order. WhileSubscribed(5000) keeps that
     * subscription alive for 5 seconds after the last collector leaves, so a brief gap between
     * collectors does not restart the query.
     */
    val allContacts: StateFlow<List<Contact>> =
        combine(
            _sortType,
            _sortAscending,
            _refreshSignal
        ) { sortType, ascending, _ ->
            sortType to ascending
        }.flatMapLatest { (sortType, ascending) ->
            repository.getAllContacts(sortType, ascending)
        }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = emptyList()
            )

    /**
     * Rows the next loadMoreContacts skips; while it is 0, loadNextPage does a full refresh
     * instead of an append.
     */
    private var currentOffset = 0

    /**
     * Contacts by id from every loaded page and single load. Entries accumulate across pages and
     * leave only through deleteContact or clearContactCache.
     */
    private val _contactCache = mutableMapOf<Int, Contact>()

    /**
     * Replaced by updatePagedContactsIndex with the most recently loaded page only, then patched
     * by single loads, updates and deletes.
     */
    private var _pagedContactsIndex = mutableMapOf<Int, Contact>()

    private val _selectedContact = MutableStateFlow<Contact?>(null)
    val selectedContact: StateFlow<Contact?> = _selectedContact

    /**
     * Contact id to (content, followDate) of the newest follow-up; a contact preloaded without any
     * follow-up is stored as (null, null).
     */
    private val _followUpCache = mutableMapOf<Int, Pair<String?, Long?>>()

    private val _searchQuery = MutableStateFlow("")
    private val _searchCategoryId = MutableStateFlow<Int?>(null)

    /**
     * The Triple bundles query, category id and the sort pair so flatMapLatest can destructure
     * them. New query text cancels the running search flow before the next one starts.
     */
    val searchResults: StateFlow<List<Contact>> =
        combine(
            _searchQuery,
            _searchCategoryId,
            _sortType,
            _sortAscending,
            _refreshSignal
        ) { query, categoryId, sortType, ascending, _ ->
            Triple(query, categoryId, sortType to ascending)
        }.flatMapLatest { (query, categoryId, sort) ->
            repository.searchContacts(query, categoryId, sort.first, sort.second)
        }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = emptyList()
            )

    /**
     * Combining a single flow only turns the refresh signal into a trigger: signals is a
     * one-element array, and each new value resubscribes to getFavoriteContacts.
     */
    val favoriteContacts: StateFlow<List<Contact>> =
        combine(_refreshSignal) { signals -> signals.first() }
            .flatMapLatest { repository.getFavoriteContacts() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Category id to contact count, filled by loadCategoryContactCounts; ids missing from the map
     * read as 0 through getCategoryContactCount.
     */
    private val _categoryContactCounts = MutableStateFlow<Map<Int, Int>>(emptyMap())
    val categoryContactCounts: StateFlow<Map<Int, Int>> = _categoryContactCounts

    private val _ungroupedContactCount = MutableStateFlow(0)
    val ungroupedContactCount: StateFlow<Int> = _ungroupedContactCount

    private val _categories = MutableStateFlow<List<com.ralrevo.plus.data.model.Category>>(emptyList())
    val categories: StateFlow<List<com.ralrevo.plus.data.model.Category>> = _categories

    /**
     * The count coroutine and the first-page load in resetPagination are separate launches, so
     * totalCount and pagedContacts may be filled in either order.
     */
    init {
        viewModelScope.launch {
            _totalCount.value = repository.getTotalCount()
            loadCategoryContactCounts()
        }

        resetPagination()
    }

    private fun loadAllContacts() {
        // Only the refresh signal changes here, so allContacts, searchResults and favoriteContacts
        // re-query while the paged list stays as it is.
        Log.d("ContactViewModel", "loadAllContacts: refresh signal triggered")
        _refreshSignal.value = System.currentTimeMillis()
    }

    private suspend fun loadAllContactsInBackground() {
        try {
            Log.d("ContactViewModel", " 开始后台加载所有联系人...")
            var offset = currentOffset
            var totalLoaded = 0
            val startTime = System.currentTimeMillis()

            while (true) {
                val newContacts = repository.getContactsPaged(
                    sortType = _sortType.value,
                    ascending = _sortAscending.value,
                    pageSize = pageSize,
                    offset = offset
                )

                if (newContacts.isEmpty()) break

                _pagedContacts.value = _pagedContacts.value + newContacts
                updatePagedContactsIndex(newContacts)
                updateContactCache(newContacts)

                offset += newContacts.size
                currentOffset = offset
                totalLoaded += newContacts.size

                Log.d("ContactViewModel", " 后台加载批次: 新增${newContacts.size}条, 总计${_pagedContacts.value.size}条")

                delay(100)
            }

            val elapsed = System.currentTimeMillis() - startTime
            Log.d("ContactViewModel", " 后台加载完成: 总计${totalLoaded}条, 耗时 ${elapsed}ms")
        } catch (e: Exception) {
            Log.e("ContactViewModel", " 后台加载失败: ${e.message}", e)
        }
    }

    fun loadMoreContacts() {
        // Appends the page at currentOffset and advances the offset by the rows actually returned.
        // For example, at offset 100 with 37 rows returned the offset becomes 137; the next call
        // gets an empty page and leaves the list unchanged.
        if (_isLoadingMore.value) {
            Log.d("ContactViewModel", " 正在加载中，跳过")
            return
        }

        viewModelScope.launch {
            _isLoadingMore.value = true
            try {
                Log.d("ContactViewModel", "loadMore: offset=$currentOffset, pageSize=$pageSize")
                val newContacts = repository.getContactsPaged(
                    sortType = _sortType.value,
                    ascending = _sortAscending.value,
                    pageSize = pageSize,
                    offset = currentOffset
                )

                if (newContacts.isNotEmpty()) {
                    _pagedContacts.value = _pagedContacts.value + newContacts
                    updatePagedContactsIndex(newContacts)
                    updateContactCache(newContacts)
                    currentOffset += newContacts.size
                    Log.d(
                        "ContactViewModel",
                        " 加载完成: 新增${newContacts.size}条, 总计${_pagedContacts.value.size}条, offset=$currentOffset"
                    )
                } else {
                    Log.d("ContactViewModel", " 已加载全部数据")
                }
            } catch (e: Exception) {
                Log.e("ContactViewModel", " 加载失败: ${e.message}", e)
            } finally {
                // Cleared in finally so a failed or cancelled load does not leave later calls
                // skipped by the guard above.
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * The offset is set to 0 at once. A coroutine then replaces the list with the first page and
     * sets the offset to pageSize, whatever number of rows came back. Unlike refreshContacts, it
     * leaves quickContacts, totalCount and the refresh signal alone.
     */
    fun resetPagination() {
        val currentSortType = _sortType.value
        val currentAscending = _sortAscending.value
        Log.d(
            "ContactViewModel",
            " resetPagination called. currentSortType=$currentSortType, currentAscending=$currentAscending"
        )

        currentOffset = 0
        viewModelScope.launch {
            val firstPage = repository.getContactsPaged(
                sortType = _sortType.value,
                ascending = _sortAscending.value,
                pageSize = pageSize,
                offset = 0
            )
            Log.d("ContactViewModel", " 首次加载 ${firstPage.size} 条联系人")
            _pagedContacts.value = firstPage
            updatePagedContactsIndex(firstPage)
            updateContactCache(firstPage)
            currentOffset = pageSize
        }
    }

    /**
     * Clears a paging lock left set by a load that was cancelled, and points paging back at the
     * first page, which the next loadNextPage loads.
     */
    fun resetPagedListLoading() {
        _isLoadingMore.value = false
        currentOffset = 0
    }

    /**
     * At offset 0 the list is reloaded from the first page (with the total and the other lists);
     * after that each call appends the page at currentOffset.
     */
    fun loadNextPage() {
        if (currentOffset == 0) refreshContacts() else loadMoreContacts()
    }

    fun loadTotalCount() {
        viewModelScope.launch {
            _totalCount.value = repository.getTotalCount()
        }
    }

    fun getLatestFollowUp(contactId: Int): Pair<String?, Long?> {
        // Reads the cache only, so it returns (null, null) both for a contact not yet preloaded
        // and for one preloaded without follow-ups.
        return _followUpCache[contactId] ?: (null to null)
    }

    /**
     * Queries ObjectBox directly for the newest follow-up of each uncached contact. It keeps only
     * its content and followDate in _followUpCache.
     */
    fun preloadFollowUps(contactIds: List<Int>) {
        viewModelScope.launch {
            val followUpBox = ObjectBoxDatabase.getInstance(appContext).boxFor(
                com.ralrevo.plus.data.model.FollowUpObx::class.java
            )

            // Ids already cached, including those cached as (null, null), are not queried again
            // until invalidated or cleared.
            val idsToLoad = contactIds.filter { id -> !_followUpCache.containsKey(id) }
            if (idsToLoad.isEmpty()) return@launch

            try {
                val batchSize = 50
                // Ids are handled 50 at a time; 120 ids become batches of 50, 50 and 20. Each
                // batch is written to the cache before the next starts, so an exception leaves
                // earlier batches cached.
                idsToLoad.chunked(batchSize).forEach { batch ->
                    val result = mutableMapOf<Int, com.ralrevo.plus.data.model.FollowUp?>()

                    // One query per contact, ordered by followDate descending; findFirst returns
                    // the newest or null, and use closes the query afterwards.
                    batch.forEach { contactId ->
                        val latestFollowUpObx = followUpBox.query()
                            .equal(com.ralrevo.plus.data.model.FollowUpObx_.contactId, contactId.toLong())
                            .orderDesc(com.ralrevo.plus.data.model.FollowUpObx_.followDate)
                            .build()
                            .use { it.findFirst() }

                        val followUp = latestFollowUpObx?.let {
                            com.ralrevo.plus.data.model.FollowUp(
                                id = it.id.toInt(),
                                contactId = it.contactId.toInt(),
                                systemContactId = it.systemContactId,
                                content = it.content,
                                followDate = it.followDate,
                                reminderDate = it.reminderDate,
                                isReminded = it.isReminded,
                                reminderType = it.reminderType,
                                reminderInterval = it.reminderInterval,
                                reminderWeekDay = it.reminderWeekDay,
                                reminderWeekDays = it.reminderWeekDays,
                                reminderMonthDay = it.reminderMonthDay,
                                reminderMonthDays = it.reminderMonthDays,
                                reminderYearMonth = it.reminderYearMonth,
                                reminderYearDay = it.reminderYearDay,
                                reminderTime = it.reminderTime,
                                isActiveReminder = it.isActiveReminder
                            )
                        }
                        result[contactId] = followUp
                    }

                    batch.forEach { contactId ->
                        val followUp = result[contactId]
                        _followUpCache[contactId] = followUp?.content to followUp?.followDate
                    }
                }
            } catch (e: Exception) {
                Log.e("ContactViewModel", "批量加载跟进记录失败: ${e.message}", e)
            }
        }
    }

    fun clearFollowUpCache() {
        _followUpCache.clear()
    }

    fun invalidateFollowUpCache(contactId: Int) {
        _followUpCache.remove(contactId)
    }

    /**
     * A later contact with the same id overwrites the earlier entry. The try only logs a failure;
     * it does not rethrow.
     */
    fun updateContactCache(contacts: List<Contact>) {
        try {
            contacts.forEach { contact ->
                _contactCache[contact.id] = contact
            }
        } catch (e: Exception) {
            Log.e("ContactViewModel", "更新缓存失败: ${e.message}", e)
        }
    }

    private fun updatePagedContactsIndex(contacts: List<Contact>) {
        // associateBy keeps the last contact for a repeated id. The new map replaces the old index
        // instead of merging into it.
        val index = contacts.associateBy { it.id }.toMutableMap()
        _pagedContactsIndex = index
    }

    fun getCachedContact(contactId: Int): Contact? {
        return _contactCache[contactId]
    }

    fun clearContactCache() {
        _contactCache.clear()
        _pagedContactsIndex.clear()
    }

    /**
     * Reloads the first page, quickContacts and totalCount in one coroutine. The signal is
     * computed before the launch but written last, so the derived flows re-query only after the
     * paged list and total have changed.
     */
    fun refreshContacts() {
        val refreshSignal = System.currentTimeMillis()
        Log.d("ContactViewModel", " 手动刷新联系人列表: signal=$refreshSignal")

        viewModelScope.launch {
            Log.d("ContactViewModel", " 重新加载分页数据")
            currentOffset = 0
            val firstPageData = repository.getContactsPaged(
                sortType = _sortType.value,
                ascending = _sortAscending.value,
                pageSize = pageSize,
                offset = 0
            )
            _pagedContacts.value = firstPageData
            updatePagedContactsIndex(firstPageData)
            _quickContacts.value = firstPageData.take(20)
            updateContactCache(firstPageData)
            currentOffset = pageSize

            val totalCount = repository.getTotalCount()
            _totalCount.value = totalCount
            Log.d("ContactViewModel", " 刷新总数: totalCount=$totalCount")

            // 同时更新 _refreshSignal 使其他流重新计算
            _refreshSignal.value = refreshSignal

            Log.d("ContactViewModel", " 分页数据刷新完成: ${firstPageData.size} 条")
        }
    }

    fun loadContact(contactId: Int) {
        // selectedContact is set even when the id is not found, which clears it to null; the
        // caches are written only for a found contact.
        viewModelScope.launch {
            val contact = repository.getContactById(contactId)
            _selectedContact.value = contact
            if (contact != null) {
                _contactCache[contactId] = contact
                _pagedContactsIndex[contactId] = contact
            }
            Log.d(
                "ContactViewModel",
                "从数据库加载联系人: $contactId, name=${contact?.name}, phone=${contact?.phone}"
            )
        }
    }

    suspend fun getContactsByIds(ids: List<Int>): List<Contact> {
        return repository.getContactsByIds(ids)
    }

    /**
     * Each call builds a new StateFlow that starts at null and then holds the single lookup
     * result; it does not follow later changes to the contact.
     */
    fun getContactByIdFlow(contactId: Int): StateFlow<Contact?> {
        return flow {
            emit(repository.getContactById(contactId))
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    }

    fun updateSearchQuery(query: String) {
        // Setting the query or category id re-triggers searchResults; the paged list is not
        // affected.
        _searchQuery.value = query
    }

    fun updateSearchCategoryId(categoryId: Int?) {
        android.util.Log.d("ContactViewModel", "更新搜索分类ID: $categoryId")
        _searchCategoryId.value = categoryId
    }

    /**
     * When both values match the current ones, nothing happens. Otherwise the flows are updated,
     * the refresh signal is bumped, and the first page is reloaded using the new arguments passed
     * directly rather than read back from the flows.
     */
    fun updateSortOptions(sortType: Int, ascending: Boolean) {
        Log.d("ContactViewModel", "updateSortOptions: sortType=$sortType, ascending=$ascending")
        if (_sortType.value != sortType || _sortAscending.value != ascending) {
            Log.d("ContactViewModel", " 排序改变，更新状态")
            _sortType.value = sortType
            _sortAscending.value = ascending
            Log.d(
                "ContactViewModel",
                " 状态已更新: _sortType=${_sortType.value}, _sortAscending=${_sortAscending.value}"
            )

            // 排序改变时，更新刷新信号
            loadAllContacts()

            // 重新加载分页数据，确保排序生效
            viewModelScope.launch {
                Log.d("ContactViewModel", " 排序改变，重新加载分页数据")
                currentOffset = 0
                val firstPageData = repository.getContactsPaged(
                    sortType = sortType,
                    ascending = ascending,
                    pageSize = pageSize,
                    offset = 0
                )
                _pagedContacts.value = firstPageData
                updatePagedContactsIndex(firstPageData)
                _quickContacts.value = firstPageData.take(20)
                updateContactCache(firstPageData)
                currentOffset = pageSize
            }
        } else {
            Log.d("ContactViewModel", "\uFE0F 排序未改变，跳过更新")
        }
    }

    /**
     * Each call creates a separate StateFlow over a fresh repository flow, starting from an empty
     * list.
     */
    fun getContactsWithBirthday(): StateFlow<List<Contact>> =
        repository.getContactsWithBirthday().stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            emptyList()
        )

    /**
     * Scheduling needs the new row id, so it runs after the insert returns, with the Long narrowed
     * by toInt. A blank birthday or disabled reminder schedules nothing, and a null reminder time
     * falls back to "09:00". No refresh signal is written here.
     */
    fun insertContact(contact: Contact) {
        viewModelScope.launch {
            val contactId = repository.insertContact(contact)
            if (!contact.birthday.isNullOrBlank() && contact.birthdayReminderEnabled) {
                com.ralrevo.plus.utils.BirthdayReminderScheduler.scheduleBirthdayReminder(
                    context = appContext,
                    contactId = contactId.toInt(),
                    contactName = contact.name,
                    birthday = contact.birthday!!,
                    isLunar = contact.birthdayIsLunar,
                    reminderTime = contact.birthdayReminderTime ?: "09:00",
                    advanceDays = contact.birthdayAdvanceDays
                )
            }
        }
    }

    suspend fun insertContacts(contacts: List<Contact>): List<Long> {
        return repository.insertContacts(contacts)
    }

    /** 导入联系人到指定分类（null 为未分组），并刷新列表 */
    suspend fun importSelectedContacts(contacts: List<Contact>, categoryId: Int?): List<Long> {
        val ids = insertContacts(contacts.map { it.copy(categoryId = categoryId) })
        // Only the derived flows re-query; the paged list and totalCount are not reloaded by this
        // call.
        _refreshSignal.value = System.currentTimeMillis()
        return ids
    }

    /** 批量删除联系人，取消其生日提醒，并刷新列表与总数 */
    suspend fun deleteContacts(contactIds: List<Int>) {
        // Deletes and cancels reminders one id at a time; an exception partway leaves earlier ids
        // deleted and skips the list, total and signal updates below.
        contactIds.forEach { id ->
            repository.deleteContactById(id)
            com.ralrevo.plus.utils.BirthdayReminderScheduler.cancelBirthdayReminder(context = appContext, contactId = id)
        }
        _pagedContacts.value = _pagedContacts.value.filter { it.id !in contactIds }
        _totalCount.value = repository.getTotalCount()
        _refreshSignal.value = System.currentTimeMillis()
    }

    /** 批量移动联系人到分类（null 为移出分组），并刷新列表与分类统计 */
    suspend fun moveContactsToCategory(contactIds: List<Int>, categoryId: Int?) {
        // loadCategoryContactCounts launches its own IO coroutine, so the counts may be published
        // after the refresh signal below.
        updateContactsByIds(contactIds, categoryId)
        loadCategoryContactCounts()
        _refreshSignal.value = System.currentTimeMillis()
    }

    /**
     * Writes the contact, schedules or cancels its birthday reminder, refreshes the caches and
     * selectedContact from a re-read, then bumps the signal. When the birthday is blank or
     * reminders are off, any existing reminder is cancelled.
     */
    suspend fun updateContact(contact: Contact) {
        repository.updateContact(contact)

        if (!contact.birthday.isNullOrBlank() && contact.birthdayReminderEnabled) {
            com.ralrevo.plus.utils.BirthdayReminderScheduler.scheduleBirthdayReminder(
                context = appContext,
                contactId = contact.id,
                contactName = contact.name,
                birthday = contact.birthday!!,
                isLunar = contact.birthdayIsLunar,
                reminderTime = contact.birthdayReminderTime ?: "09:00",
                advanceDays = contact.birthdayAdvanceDays
            )
        } else {
            com.ralrevo.plus.utils.BirthdayReminderScheduler.cancelBirthdayReminder(
                context = appContext,
                contactId = contact.id
            )
        }

        // The passed contact is cached first, so the caches still hold it if the re-read below
        // returns null.
        _contactCache[contact.id] = contact
        _pagedContactsIndex[contact.id] = contact
        val updatedContact = repository.getContactById(contact.id)
        if (updatedContact != null) {
            _contactCache[contact.id] = updatedContact
            _pagedContactsIndex[contact.id] = updatedContact
            if (_selectedContact.value?.id == contact.id) {
                _selectedContact.value = updatedContact
            }
            Log.d("ContactViewModel", " 联系人更新成功并重新加载: ${updatedContact.name}")
        }
        _refreshSignal.value = System.currentTimeMillis()
    }

    /**
     * Returns the launched Job. Removes the contact from the paged list and both caches directly,
     * then reloads only the total from the repository.
     */
    fun deleteContact(contact: Contact) = viewModelScope.launch {
        repository.deleteContact(contact)
        com.ralrevo.plus.utils.BirthdayReminderScheduler.cancelBirthdayReminder(
            context = appContext,
            contactId = contact.id
        )

        if (_selectedContact.value?.id == contact.id) {
            _selectedContact.value = null
        }

        _pagedContacts.value = _pagedContacts.value.filter { it.id != contact.id }
        _contactCache.remove(contact.id)
        _pagedContactsIndex.remove(contact.id)

        val totalCount = repository.getTotalCount()
        _totalCount.value = totalCount

        _refreshSignal.value = System.currentTimeMillis()

        Log.d("ContactViewModel", "🗑️ 联系人已删除并更新列表: id=${contact.id}, name=${contact.name}, newSize=${_pagedContacts.value.size}")
    }

    /**
     * Unlike deleteContact, this leaves the paged list, caches, total and refresh signal as they
     * are.
     */
    fun deleteContactById(id: Int) {
        viewModelScope.launch {
            repository.deleteContactById(id)
            com.ralrevo.plus.utils.BirthdayReminderScheduler.cancelBirthdayReminder(
                context = appContext,
                contactId = id
            )
            if (_selectedContact.value?.id == id) {
                _selectedContact.value = null
            }
        }
    }

    suspend fun getImportedSystemContactIds(): List<String> {
        return repository.getImportedSystemContactIds()
    }

    suspend fun findContactByPhone(phoneNumber: String): Contact? {
        return repository.findContactByPhone(phoneNumber)
    }

    // 最近通话记录（号码去重，最新在前）：(号码, 通话类型, 时间文本)
    suspend fun getRecentCallLogs(context: Context): List<Triple<String, Int, String>> = withContext(Dispatchers.IO) {
        val dateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        // Entries with an empty number are dropped before de-duplication. distinctBy keeps the
        // first entry per number, and at most 100 numbers remain, each with its time formatted as
        // "MM-dd HH:mm" in the default locale.
        queryCallLogEntries(context, null, null)
            .filter { it.number.isNotEmpty() }
            .distinctBy { it.number }
            .take(100)
            .map { Triple(it.number, it.type, dateFormat.format(Date(it.date))) }
    }

    suspend fun findDuplicateContacts(): List<Pair<Contact, List<Contact>>> {
        return repository.findDuplicateContacts()
    }

    suspend fun findDuplicatesForContact(contact: Contact): List<Contact> {
        return repository.findDuplicatesForContact(contact)
    }

    // 添加前查重：先按号码（完全相同），再按同名
    suspend fun findDuplicateContact(name: String, phone: String): Contact? {
        // The Elvis chain returns the first repository duplicate if there is one. Otherwise a
        // blank name gives null. A non-blank name takes the first emission of searchContacts with
        // no category, sortType 0 and ascending order, and returns the first result whose name
        // equals it exactly.
        return repository.findDuplicatesForContact(Contact(name = name, phone = phone)).firstOrNull()
            ?: if (name.isBlank()) null
            else repository.searchContacts(name, null, 0, true).first().firstOrNull { it.name == name }
    }

    suspend fun updateContactsCategory(oldCategoryId: Int, newCategoryId: Int?) {
        repository.updateContactsCategory(oldCategoryId, newCategoryId)
    }

    suspend fun updateContactsByIds(contactIds: List<Int>, categoryId: Int?) {
        repository.updateContactsByIds(contactIds, categoryId)
    }

    fun updateContactCategory(contactId: Int, categoryId: Int?) {
        // The repository work runs on Dispatchers.IO; the cache and the selected contact are
        // written back on the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            // A missing contact ends the coroutine without any write.
            val contact = repository.getContactById(contactId) ?: return@launch
            val updatedContact = contact.copy(categoryId = categoryId)
            repository.updateContact(updatedContact)
            // 同时更新本地缓存
            withContext(Dispatchers.Main) {
                _contactCache[contactId] = updatedContact
                if (_selectedContact.value?.id == contactId) {
                    _selectedContact.value = updatedContact
                }
            }
        }
    }

    suspend fun getAllExistingPhones(): List<String> {
        return repository.getAllExistingPhones()
    }

    suspend fun mergeContacts(target: Contact, source: Contact): Contact {
        return repository.mergeContacts(target, source)
    }

    /**
     * Three reads run in sequence on IO, and each result is published as soon as it is ready. A
     * failure in a later read leaves earlier flows updated and later ones at their previous
     * values. The category list comes from CategoryRepositoryObx directly rather than from the
     * ServiceLocator repository.
     */
    fun loadCategoryContactCounts() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 从 CategoryRepositoryAdapter 获取分类统计
                val categoryRepository = ServiceLocator.getCategoryRepository(appContext)
                val counts = categoryRepository.getCategoryContactCounts()
                _categoryContactCounts.value = counts.associate { it.id to it.count }
                // 同时缓存分类列表和未分组数量
                val categoryEntities = com.ralrevo.plus.data.repository.CategoryRepositoryObx(appContext).getAllCategoriesSync()
                _categories.value = categoryEntities.toCategories()
                val uncategorizedCount = categoryRepository.getUncategorizedContactCount()
                _ungroupedContactCount.value = uncategorizedCount
                Log.d(
                    "ContactViewModel",
                    " 分类统计加载完成: ${_categoryContactCounts.value.size}个分类, 未分组=${_ungroupedContactCount.value}"
                )
            } catch (e: Exception) {
                Log.e("ContactViewModel", " 加载分类统计失败", e)
            }
        }
    }

    fun getCategoryName(categoryId: Int?): String {
        // Null and ids not found in the loaded categories both give the 未分组 label, which is also
        // what every id gets before loadCategoryContactCounts has filled _categories.
        if (categoryId == null) return "未分组"
        return _categories.value.find { it.id == categoryId }?.name ?: "未分组"
    }

    fun getCategoryContactCount(categoryId: Int): Int {
        return _categoryContactCounts.value[categoryId] ?: 0
    }

    /**
     * The refresh signal is bumped only after the toggle succeeds, which makes favoriteContacts
     * and the other derived lists re-query.
     */
    fun toggleFavorite(contactId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.toggleFavorite(contactId)
                _refreshSignal.value = System.currentTimeMillis()
                Log.d("ContactViewModel", " 切换收藏状态: contactId=$contactId")
            } catch (e: Exception) {
                Log.e("ContactViewModel", " 切换收藏状态失败", e)
            }
        }
    }

    fun cancelReminder(followUp: FollowUp) {
        // The cache entry is invalidated even when the cast fails and nothing is updated, so the
        // next preloadFollowUps reads that contact from storage again.
        viewModelScope.launch {
            (followUpRepository as? FollowUpRepositoryAdapter)?.updateFollowUp(
                followUp.copy(isActiveReminder = false)
            )
            invalidateFollowUpCache(followUp.contactId)
        }
    }

    fun reactivateReminder(followUp: FollowUp) {
        viewModelScope.launch {
            (followUpRepository as? FollowUpRepositoryAdapter)?.updateFollowUp(
                followUp.copy(isActiveReminder = true)
            )
            invalidateFollowUpCache(followUp.contactId)
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a ContactViewModel, passing
         * applicationContext so the ViewModel never holds an Activity context.
         */
        fun Factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return ContactViewModel(context.applicationContext) as T
            }
        }
    }
}
