/*
 * Loads notes, categories, reminders and follow-up text from ObjectBox into in-memory snapshots,
 * publishes them as StateFlows for the UI, and turns UI actions into box writes. Most write
 * methods run in viewModelScope on Dispatchers.IO and then call loadNotesAndReminders, which
 * rebuilds every snapshot in one pass under loadMutex. The init block also subscribes to five
 * boxes and sends their change signals, debounced, into the same reload. The selected category
 * filters allNotes into selectedCategoryNotes and is saved in SharedPreferences, and applySort
 * applies the sort settings on every reload. Per-note reminder, follow-up and contact flows are
 * cached by note id with their queries and subscriptions, replaced on each request and released in
 * onCleared.
 */
package com.ralrevo.plus.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteCategory
import com.ralrevo.plus.data.model.NoteCategoryObx
import com.ralrevo.plus.data.model.NoteCategoryObx_
import com.ralrevo.plus.data.model.NoteContactEntity
import com.ralrevo.plus.data.model.NoteContactObx
import com.ralrevo.plus.data.model.NoteContactObx_
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpCommentObx
import com.ralrevo.plus.data.model.NoteFollowUpCommentObx_
import com.ralrevo.plus.data.model.NoteFollowUpObx
import com.ralrevo.plus.data.model.NoteFollowUpObx_
import com.ralrevo.plus.data.model.NoteObx
import com.ralrevo.plus.data.model.NoteObx_
import com.ralrevo.plus.data.model.NoteReminder
import com.ralrevo.plus.data.model.NoteReminderObx
import com.ralrevo.plus.data.model.NoteReminderObx_
import com.ralrevo.plus.utils.NoteReminderScheduler
import com.ralrevo.plus.utils.ReminderTextFormat
import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.query.Query
import io.objectbox.reactive.DataObserver
import io.objectbox.reactive.DataSubscription
import io.objectbox.reactive.DataSubscriptionList
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Name of the private SharedPreferences file, which holds only the last selected category.
 */
private const val PREFS_NAME = "NotePrefs"

/**
 * The stored value is a category id, -1 for uncategorized notes, or -2 when no category is
 * selected. A key that was never written reads back as Int.MAX_VALUE, which also means no
 * selection.
 */
private const val KEY_LAST_CATEGORY_ID = "last_category_id"

/**
 * 笔记ViewModel，管理笔记数据
 */
class NoteViewModel(application: Application) : AndroidViewModel(application) {
    // ObjectBox数据库
    private val obxDb: BoxStore = ObjectBoxDatabase.getInstance(application)
    /**
     * Each Box is taken once from the shared BoxStore, and all reads and writes in this class go
     * through these six boxes.
     */
    private val noteBox: Box<NoteObx> = obxDb.boxFor(NoteObx::class.java)
    private val noteContactBox: Box<NoteContactObx> = obxDb.boxFor(NoteContactObx::class.java)
    private val noteReminderBox: Box<NoteReminderObx> = obxDb.boxFor(NoteReminderObx::class.java)
    private val noteFollowUpBox: Box<NoteFollowUpObx> = obxDb.boxFor(NoteFollowUpObx::class.java)
    private val noteFollowUpCommentBox: Box<NoteFollowUpCommentObx> = obxDb.boxFor(NoteFollowUpCommentObx::class.java)
    private val noteCategoryBox: Box<NoteCategoryObx> = obxDb.boxFor(NoteCategoryObx::class.java)
    private val prefs: SharedPreferences = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // 核心状态Flow - StateFlow (只保留必要的响应式状态)
    private val _allNotes = MutableStateFlow<List<Note>>(emptyList())
    /**
     * Every note in applySort order, replaced as a whole on each reload; pinned notes always come
     * first.
     */
    val allNotes: StateFlow<List<Note>> = _allNotes
    
    private val _allNoteCategories = MutableStateFlow<List<NoteCategory>>(emptyList())
    /**
     * Categories ordered by name, replaced whenever loadNoteCategories or
     * loadNoteCategoriesWithRestore runs.
     */
    val allNoteCategories: StateFlow<List<NoteCategory>> = _allNoteCategories

    // 当前选中的目录ID
    private val _selectedCategoryId = MutableStateFlow<Int?>(null)
    /**
     * null shows all notes, -1 shows notes without a category, and any other value is a category
     * id.
     */
    val selectedCategoryId: StateFlow<Int?> = _selectedCategoryId

    // 当前目录筛选后的笔记列表
    private val _selectedCategoryNotes = MutableStateFlow<List<Note>>(emptyList())
    /**
     * The subset of notes for the selected category. Filtering keeps the allNotes order, except in
     * restoreCategoryId, which sorts its own query result.
     */
    val selectedCategoryNotes: StateFlow<List<Note>> = _selectedCategoryNotes
    
    // 缓存：目录ID -> 笔记数量映射
    private val _categoryNoteCount = MutableStateFlow<Map<Int, Int>>(emptyMap())
    /**
     * Keys are category ids plus -1 for the uncategorized count. updateCategoryNoteCount rebuilds
     * it with one count query per category.
     */
    val categoryNoteCount: StateFlow<Map<Int, Int>> = _categoryNoteCount

    // 提醒数据管理 - 按笔记ID批量缓存
    private val _allRemindersMap = MutableStateFlow<Map<Int, List<NoteReminder>>>(emptyMap())
    /**
     * Reminders grouped by note id. A note with no reminders has no key at all, so lookups must
     * handle a missing entry.
     */
    val allRemindersMap: StateFlow<Map<Int, List<NoteReminder>>> = _allRemindersMap
    
    // 缓存：预计算的提醒显示文本和图标状态
    private val _reminderDisplayCache = MutableStateFlow<Map<Int, ReminderDisplayInfo>>(emptyMap())
    /**
     * Keyed by note id like allRemindersMap, so it only has entries for notes with at least one
     * reminder row.
     */
    val reminderDisplayCache: StateFlow<Map<Int, ReminderDisplayInfo>> = _reminderDisplayCache
    
    // 缓存：预计算的跟进记录搜索索引
    private val _followUpSearchIndex = MutableStateFlow<Map<Int, String>>(emptyMap())
    /**
     * For each note id, the text of all its follow-ups and their comments, joined with newlines.
     * Notes with no follow-ups have no entry.
     */
    val followUpSearchIndex: StateFlow<Map<Int, String>> = _followUpSearchIndex
    
    // 一次性数据加载完成标记
    private val _isDataLoaded = MutableStateFlow(false)
    /**
     * Set to true at the end of the first completed reload and never set back to false.
     */
    val isDataLoaded: StateFlow<Boolean> = _isDataLoaded

    /**
     * Change signal from the ObjectBox observers. With no replay, a 64-slot buffer and
     * DROP_OLDEST, tryEmit never fails or blocks on the observer thread. The collector is
     * debounced, so only the last signal in a burst matters, and the emitted value carries no
     * meaning.
     */
    private val dataVersion = MutableSharedFlow<Int>(replay = 0, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Holds the five box-wide subscriptions made in init so that onCleared can cancel them in one
     * call.
     */
    private val dataSubscriptions = DataSubscriptionList()

    /**
     * 1 sorts by latest follow-up date, 2 by latest remark date, and any other value by creation
     * time.
     */
    private val _sortType = MutableStateFlow(0)
    /**
     * false sorts newest first.
     */
    private val _sortAscending = MutableStateFlow(false)

    // 笔记加载互斥锁
    private val loadMutex = Mutex()

    /**
     * Per-note flows are reused for the same note id. A collector that already holds one keeps
     * receiving updates when the query behind it is replaced.
     */
    private val reminderFlows = mutableMapOf<Int, MutableStateFlow<List<NoteReminder>>>()
    private val followUpFlows = mutableMapOf<Int, MutableStateFlow<List<NoteFollowUp>>>()
    private val contactFlows = mutableMapOf<Int, MutableStateFlow<List<NoteContactEntity>>>()
    /**
     * Queries and subscriptions are kept by note id. The previous ones can then be cancelled and
     * closed when the same note is requested again, and all of them in onCleared.
     */
    private val reminderQueries = mutableMapOf<Int, Query<NoteReminderObx>>()
    private val reminderSubscriptions = mutableMapOf<Int, DataSubscription>()
    private val followUpQueries = mutableMapOf<Int, Query<NoteFollowUpObx>>()
    private val followUpSubscriptions = mutableMapOf<Int, DataSubscription>()
    /**
     * Contact queries have no matching subscription map; each is kept only so it can be closed
     * when replaced or in onCleared.
     */
    private val contactQueries = mutableMapOf<Int, Query<NoteContactObx>>()

    /**
     * Reloads categories and then their counts in the same coroutine, so the counts match the
     * freshly loaded list. The selection is left untouched.
     */
    private fun loadNoteCategories() {
        viewModelScope.launch(Dispatchers.IO) {
            val list = noteCategoryBox.query().order(NoteCategoryObx_.name).build().find()
            _allNoteCategories.value = list.map { NoteCategory(it.id.toInt(), it.name, it.color) }
            updateCategoryNoteCount()
        }
    }
    
    /**
     * Same load as loadNoteCategories, then restores the last selection once the category list is
     * known, so a saved id can be checked against existing categories.
     */
    private fun loadNoteCategoriesWithRestore() {
        viewModelScope.launch(Dispatchers.IO) {
            val list = noteCategoryBox.query().order(NoteCategoryObx_.name).build().find()
            _allNoteCategories.value = list.map { NoteCategory(it.id.toInt(), it.name, it.color) }
            updateCategoryNoteCount()
            // Example: a saved 7 whose category still exists is restored. A saved 7 whose category
            // was deleted is overwritten with -2, and the view falls back to all notes. A saved -2
            // or an absent key both give null.
            val lastCategoryId = prefs.getInt(KEY_LAST_CATEGORY_ID, Int.MAX_VALUE)
            val restoredId = when (lastCategoryId) {
                Int.MAX_VALUE -> null
                -2 -> null
                else -> lastCategoryId
            }
            // -1 is not a stored category, so it skips the existence check and goes straight to
            // restoreCategoryId, as null does.
            if (restoredId != null && restoredId != -1) {
                val categoryExists = _allNoteCategories.value.any { it.id == restoredId }
                if (categoryExists) {
                    restoreCategoryId(restoredId)
                } else {
                    prefs.edit().putInt(KEY_LAST_CATEGORY_ID, -2).apply()
                    restoreCategoryId(null)
                }
            } else {
                restoreCategoryId(restoredId)
            }
        }
    }
    
    /**
     * Sets the selection and fills selectedCategoryNotes by querying the box directly. The result
     * therefore does not depend on whether the first reload launched in init has filled allNotes
     * yet.
     */
    private fun restoreCategoryId(categoryId: Int?) {
        _selectedCategoryId.value = categoryId
        val notes = when (categoryId) {
            null -> noteBox.query()
                .orderDesc(NoteObx_.isPinned)
                .orderDesc(NoteObx_.updatedAt)
                .build().find()

            -1 -> noteBox.query()
                .isNull(NoteObx_.categoryId)
                .orderDesc(NoteObx_.isPinned)
                .orderDesc(NoteObx_.updatedAt)
                .build().find()

            else -> noteBox.query()
                .equal(NoteObx_.categoryId, categoryId.toLong())
                .orderDesc(NoteObx_.isPinned)
                .orderDesc(NoteObx_.updatedAt)
                .build().find()
        }
        // sortedWith is stable, so notes that applySort ranks equal keep the query order: pinned
        // first, then newest updatedAt.
        _selectedCategoryNotes.value = applySort(notes.map { buildNoteFromObx(it) })
    }
    
    /**
     * Runs on the calling thread and issues one count query per category plus one for notes with a
     * null categoryId. Every caller in this class is already on Dispatchers.IO.
     */
    private fun updateCategoryNoteCount() {
        val countMap = mutableMapOf<Int, Int>()
        _allNoteCategories.value.forEach { category ->
            val count = noteBox.query().equal(NoteObx_.categoryId, category.id.toLong()).build().count()
            countMap[category.id] = count.toInt()
        }
        val uncategorizedCount = noteBox.query().isNull(NoteObx_.categoryId).build().count()
        // -1 never collides with an ObjectBox id, which is positive, so it can share the map with
        // real category ids.
        countMap[-1] = uncategorizedCount.toInt()
        _categoryNoteCount.value = countMap
    }
    
    /**
     * Only launches a reload and returns, so callers cannot wait for it.
     */
    fun refreshData() {
        loadNotesAndReminders()
    }

    /**
     * The two loads are separate coroutines and run concurrently. Each box subscription also
     * delivers an initial result, so shortly after construction the debounced collector triggers
     * one extra reload.
     */
    init {
        loadNotesAndReminders() //笔记
        loadNoteCategoriesWithRestore() //目录
        // 数据库变化时发出版本信号，防抖后重新加载
        listOf(noteBox, noteReminderBox, noteFollowUpBox, noteFollowUpCommentBox, noteCategoryBox).forEach { box ->
            box.query().build().subscribe(dataSubscriptions).observer(DataObserver { _ -> dataVersion.tryEmit(0) })
        }

        // Signals within 150 ms of each other collapse into one reload, for example a follow-up
        // put followed by its note update. Write methods also call loadNotesAndReminders directly,
        // so a write usually causes an immediate reload and a second, debounced one.
        viewModelScope.launch {
            dataVersion.debounce(150).collect {
                loadNotesAndReminders()
            }
        }
    }

    /**
     * Timestamps are epoch milliseconds read in the device's current time zone, the inverse of the
     * conversion in insertNote. The Long ids are narrowed to Int.
     */
    private fun buildNoteFromObx(obx: NoteObx): Note {
        return Note(
            id = obx.id.toInt(),
            title = obx.title,
            content = obx.content,
            createdAt = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(obx.createdAt),
                ZoneId.systemDefault()
            ),
            updatedAt = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(obx.updatedAt),
                ZoneId.systemDefault()
            ),
            isPinned = obx.isPinned,
            remark = obx.remark,
            categoryId = obx.categoryId?.toInt(),
            reminderYearMonth = obx.reminderYearMonth,
            reminderYearDay = obx.reminderYearDay,
            reminderYearStartYear = obx.reminderYearStartYear,
            latestFollowUpDate = obx.latestFollowUpDate,
            latestRemarkDate = obx.latestRemarkDate
        )
    }

    /**
     * Example with type 1, descending: pinned A has no follow-ups, unpinned B has a follow-up at
     * 500, unpinned C at 900, and unpinned D has none. Pinned notes come first, then notes that
     * have a follow-up date, then by date: A, C, B, D. Notes lacking the date fall back to
     * createdAt and are ordered by it among themselves.
     */
    private fun applySort(notes: List<Note>): List<Note> {
        val type = _sortType.value
        val ascending = _sortAscending.value

        // createdAt is turned back into epoch milliseconds so it can be compared with the stored
        // Long follow-up and remark dates.
        fun getDate(note: Note): Long = note.createdAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

        fun getSortDate(note: Note): Long = when (type) {
            1 -> note.latestFollowUpDate ?: getDate(note)
            2 -> note.latestRemarkDate ?: getDate(note)
            else -> getDate(note)
        }

        fun isApplicable(note: Note): Boolean = when (type) {
            1 -> note.latestFollowUpDate != null
            2 -> note.latestRemarkDate != null
            else -> true
        }

        // Boolean ordering puts false before true, so keying on !isPinned places pinned notes
        // first in both directions.
        var comparator = compareBy<Note> { !it.isPinned }
        // thenByDescending on a Boolean puts notes that have the chosen date ahead of those that
        // only fall back to createdAt.
        if (type == 1 || type == 2) {
            comparator = comparator.thenByDescending { isApplicable(it) }
        }

        // Only the last key follows the ascending flag; the pinned and applicability groups never
        // flip.
        return if (ascending) {
            notes.sortedWith(comparator.thenBy { getSortDate(it) })
        } else {
            notes.sortedWith(comparator.thenByDescending { getSortDate(it) })
        }
    }

    /**
     * The reload refilters the selected category when it finishes. selectCategory also refilters
     * at once from the current allNotes and saves the selection again.
     */
    fun updateSortOptions(sortType: Int, ascending: Boolean) {
        _sortType.value = sortType
        _sortAscending.value = ascending
        loadNotesAndReminders()
        if (_selectedCategoryId.value != null) {
            selectCategory(_selectedCategoryId.value)
        }
    }

    /**
     * orderDesc with findFirst yields the newest followDate; if no follow-ups are left, null is
     * written into latestFollowUpDate. The note's updatedAt is not touched, so this write does not
     * move the note in updatedAt order.
     */
    private suspend fun refreshLatestFollowUpDate(noteId: Long) {
        withContext(Dispatchers.IO) {
            val latestFollowUp = noteFollowUpBox.query()
                .equal(NoteFollowUpObx_.noteId, noteId)
                .orderDesc(NoteFollowUpObx_.followDate)
                .build()
                .findFirst()
            noteBox.get(noteId)?.let { note ->
                note.latestFollowUpDate = latestFollowUp?.followDate
                noteBox.put(note)
            }
        }
    }

    /**
     * For each follow-up of the note, the newest comment is fetched, and the largest createdAt
     * across them is kept. Example: F1 with comments at 100 and 300 plus F2 with one at 250 gives
     * 300; no comments at all gives null. This costs one query per follow-up.
     */
    private suspend fun refreshLatestRemarkDate(noteId: Long) {
        withContext(Dispatchers.IO) {
            val followUps = noteFollowUpBox.query()
                .equal(NoteFollowUpObx_.noteId, noteId)
                .build()
                .find()
            var latest: Long? = null
            for (fu in followUps) {
                val latestRemark = noteFollowUpCommentBox.query()
                    .equal(NoteFollowUpCommentObx_.followUpId, fu.id)
                    .orderDesc(NoteFollowUpCommentObx_.createdAt)
                    .build()
                    .findFirst()
                if (latestRemark != null && (latest == null || latestRemark.createdAt > latest)) {
                    latest = latestRemark.createdAt
                }
            }
            noteBox.get(noteId)?.let { note ->
                note.latestRemarkDate = latest
                noteBox.put(note)
            }
        }
    }

    /**
     * 根据跟进记录ID刷新所属笔记的最新备注时间
     */
    suspend fun refreshLatestRemarkDateByFollowUpId(followUpId: Long) {
        // An unknown follow-up id leaves every note unchanged.
        withContext(Dispatchers.IO) {
            val followUp = noteFollowUpBox.get(followUpId)
            if (followUp != null) {
                refreshLatestRemarkDate(followUp.noteId)
            }
        }
    }

    /**
     * 一次性加载所有数据并建立索引，避免N+1查询
     */
    private fun loadNotesAndReminders() {
        // The coroutine is launched and the method returns at once, so callers cannot await the
        // result. Under the mutex it rebuilds, in order: the notes, the selected category's view,
        // reminders, reminder display text, the follow-up search index, category counts, and
        // finally the loaded flag.
        viewModelScope.launch(Dispatchers.IO) {
            loadMutex.withLock {
                // 1. 一次性加载所有笔记（不使用Flow）
                val notesList = noteBox.query()
                    .orderDesc(NoteObx_.isPinned)
                    .orderDesc(NoteObx_.updatedAt)
                    .build()
                    .find()
                
                // All notes are loaded on each reload, and applySort then replaces the database
                // order.
                val notes = notesList.map { obx -> buildNoteFromObx(obx) }
                
                val sortedNotes = applySort(notes)
                
                // 更新全局笔记列表
                _allNotes.value = sortedNotes
                
                // 同步更新当前目录的视图，避免竞态条件导致数据不一致
                val currentSelectedId = _selectedCategoryId.value
                // Filtering the freshly sorted list keeps the category view consistent with
                // allNotes from the same read.
                if (currentSelectedId != null) {
                    val updatedCategoryNotes = when (currentSelectedId) {
                        -1 -> sortedNotes.filter { it.categoryId == null }
                        else -> sortedNotes.filter { it.categoryId == currentSelectedId }
                    }
                    _selectedCategoryNotes.value = updatedCategoryNotes
                }

                // 2. 一次性加载所有提醒，建立缓存
                val remindersList = noteReminderBox.query().build().find()
                // groupBy keeps the query's order inside each note's list, and that order decides
                // which reminder counts as the active one below.
                val remindersMap = remindersList.map { obx ->
                    NoteReminder(
                        id = obx.id.toInt(),
                        noteId = obx.noteId.toInt(),
                        reminderDate = obx.reminderDate,
                        isReminded = obx.isReminded,
                        reminderType = obx.reminderType,
                        reminderInterval = obx.reminderInterval,
                        reminderIntervalUnit = obx.reminderIntervalUnit,
                        reminderWeekDays = obx.reminderWeekDays,
                        reminderMonthDays = obx.reminderMonthDays,
                        reminderYearMonth = obx.reminderYearMonth,
                        reminderYearDay = obx.reminderYearDay,
                        reminderYearStartYear = obx.reminderYearStartYear,
                        reminderTime = obx.reminderTime,
                        isActiveReminder = obx.isActiveReminder,
                        createdAt = obx.createdAt
                    )
                }.groupBy { it.noteId }
                
                _allRemindersMap.value = remindersMap
                
                // 3. 预计算所有笔记的提醒显示信息（避免UI线程重复计算）
                val reminderCache = remindersMap.mapValues { (_, reminders) ->
                    val activeReminder = reminders.firstOrNull { it.isActiveReminder && !it.isReminded }
                    // The first reminder that is active and not yet reminded decides the entry.
                    // Example: for reminders [inactive, active and reminded, active and pending],
                    // the third one's text is shown. If none qualifies, hasActiveReminder is false
                    // and the text is empty.
                    ReminderDisplayInfo(
                        hasActiveReminder = activeReminder != null,
                        reminderText = if (activeReminder != null) formatReminderText(activeReminder) else ""
                    )
                }
                _reminderDisplayCache.value = reminderCache
                
                // 4. 一次性加载所有跟进记录，建立搜索索引
                val followUpsList = noteFollowUpBox.query().build().find()
                val commentsList = noteFollowUpCommentBox.query().build().find()
                // Grouping the comments once lets each follow-up find its comments in the map
                // instead of running a query per follow-up.
                val commentsByFollowUp = commentsList.groupBy { it.followUpId }
                
                val searchIndex = mutableMapOf<Int, StringBuilder>()
                followUpsList.forEach { followUp ->
                    val noteId = followUp.noteId.toInt()
                    // Example: a note with follow-up "call" holding comments "ok" and "later",
                    // then follow-up "visit", gets call, ok, later and visit, each followed by a
                    // newline. The queries set no order, so the text follows the order in which
                    // the box returns rows.
                    val sb = searchIndex.getOrPut(noteId) { StringBuilder() }
                    sb.append(followUp.content).append('\n')
                    
                    // 同时索引评论
                    commentsByFollowUp[followUp.id]?.forEach { comment ->
                        sb.append(comment.content).append('\n')
                    }
                }
                // The StringBuilders are turned into immutable strings before publishing.
                _followUpSearchIndex.value = searchIndex.mapValues { it.value.toString() }
                
                // 5. 更新目录笔记数量统计
                updateCategoryNoteCount()
                
                // 6. 标记数据已加载完成
                _isDataLoaded.value = true
            }
        }
    }
    
    /**
     * 插入笔记
     */
    suspend fun insertNote(note: Note): Long {
        // Times are written back as epoch milliseconds in the device's current time zone. The id
        // is left unset, so put creates a new row. No dispatcher is switched here, so this runs
        // wherever the caller runs.
        val obx = NoteObx().apply {
            title = note.title
            content = note.content
            createdAt = note.createdAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            updatedAt = note.updatedAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            isPinned = note.isPinned
            remark = note.remark
            reminderYearMonth = note.reminderYearMonth
            reminderYearDay = note.reminderYearDay
            reminderYearStartYear = note.reminderYearStartYear
            categoryId = note.categoryId?.toLong()
        }
        // put returns the id that ObjectBox assigned to the new row.
        return noteBox.put(obx)
    }
    
    /**
     * 插入笔记并返回ID (使用回调)
     */
    fun insertNoteAsync(note: Note, onComplete: (Long) -> Unit): Job {
        // onComplete runs on the IO thread right after the reload is launched, not after the
        // reload finishes.
        return viewModelScope.launch(Dispatchers.IO) {
            val id = insertNote(note)
            loadNotesAndReminders()
            onComplete(id)
        }
    }
    
    /**
     * 更新笔记
     */
    fun updateNote(note: Note): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // If no row has this note id, the job ends without doing anything.
            val obx = noteBox.get(note.id.toLong()) ?: return@launch
            obx.apply {
                title = note.title
                content = note.content
                remark = note.remark
                isPinned = note.isPinned
                categoryId = note.categoryId?.toLong()
                reminderYearMonth = note.reminderYearMonth
                reminderYearDay = note.reminderYearDay
                reminderYearStartYear = note.reminderYearStartYear
                // updatedAt is always set to now, whatever note.updatedAt holds, and createdAt is
                // never rewritten.
                updatedAt = System.currentTimeMillis()
            }
            noteBox.put(obx)
            loadNotesAndReminders()
        }
    }

    /**
     * 更新笔记内容
     */
    fun updateNoteContent(noteId: Int, content: String): Job {
        // Missing notes are skipped; only content and updatedAt change.
        return viewModelScope.launch(Dispatchers.IO) {
            val obx = noteBox.get(noteId.toLong())
            if (obx != null) {
                obx.content = content
                obx.updatedAt = System.currentTimeMillis()
                noteBox.put(obx)
                loadNotesAndReminders()
            }
        }
    }

    /**
     * 删除笔记
     */
    fun deleteNote(note: Note): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // The cascade finishes before the reload is launched, so the reload no longer sees the
            // deleted note.
            deleteNoteWithCascade(note.id)
            loadNotesAndReminders()
        }
    }

    /**
     * 根据ID删除笔记
     */
    fun deleteNoteById(id: Int): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // Same as deleteNote, keyed by id only.
            deleteNoteWithCascade(id)
            loadNotesAndReminders()
        }
    }

    /**
     * 级联删除笔记
     * Dependents are removed first; the result reflects only removal of the note row.
     */
    private suspend fun deleteNoteWithCascade(noteId: Int): Boolean {
        // 1. 删除关联跟进和评论
        val followUps = noteFollowUpBox.query()
            .equal(NoteFollowUpObx_.noteId, noteId.toLong())
            .build().find()
        // 取消跟进关联的提醒
        for (followUp in followUps) {
            // Only follow-ups flagged active have an alarm to cancel; their ids are narrowed to
            // Int for the scheduler.
            if (followUp.isActiveReminder) {
                NoteReminderScheduler.cancelFollowUpReminder(getApplication<Application>(), followUp.id.toInt())
            }
        }
        // 删除跟进关联的评论
        for (followUp in followUps) {
            // Comments are removed per follow-up through the ids of the follow-ups loaded above,
            // before those follow-ups are themselves removed.
            noteFollowUpCommentBox.query()
                .equal(NoteFollowUpCommentObx_.followUpId, followUp.id)
                .build().remove()
        }
        // 删除所有跟进
        noteFollowUpBox.query()
            .equal(NoteFollowUpObx_.noteId, noteId.toLong())
            .build().remove()
        // 2. 取消并删除主笔记的提醒闹钟及数据记录
        NoteReminderScheduler.cancelNoteReminder(getApplication<Application>(), noteId)
        // The note's alarms are cancelled by note id first, then the reminder rows for that note
        // are removed.
        noteReminderBox.query()
            .equal(NoteReminderObx_.noteId, noteId.toLong())
            .build().remove()
        // 删除笔记关联的联系人关系
        noteContactBox.query()
            .equal(NoteContactObx_.noteId, noteId.toLong())
            .build().remove()
        // 3. 删除笔记本身
        return noteBox.remove(noteId.toLong())
    }
    
    /**
     * 获取笔记
     */
    suspend fun getNoteById(noteId: Int): Note? {
        // Reads on the caller's dispatcher and returns null when no row has this id.
        val obx = noteBox.get(noteId.toLong()) ?: return null
        return buildNoteFromObx(obx)
    }
    
    /**
     * 获取笔记相关联的联系人列表
     */
    fun getContactsByNoteId(noteId: Int): StateFlow<List<NoteContactEntity>> {
        // The same flow object is returned for the same note id. The previous query is closed
        // before a new one is built, and the new query and the flow are passed to the
        // getContactsByNoteId(query, flow) overload on IO.
        val flow = contactFlows.getOrPut(noteId) {
            MutableStateFlow(emptyList())
        }
        contactQueries.remove(noteId)?.close()
        val query = noteContactBox.query()
            .equal(NoteContactObx_.noteId, noteId.toLong())
            .build()
        contactQueries[noteId] = query
        viewModelScope.launch(Dispatchers.IO) {
            getContactsByNoteId(query, flow)
        }
        
        return flow
    }
    
    /**
     * 添加联系人到笔记
     */
    fun addContactToNote(noteId: Int, contactId: Int, remark: String? = null): Job {
        // A link is only inserted when no row pairs this note and contact, so an existing link
        // keeps its old remark.
        return viewModelScope.launch(Dispatchers.IO) {
            // 先检查是否已存在
            val existing = noteContactBox.query()
                .equal(NoteContactObx_.noteId, noteId.toLong())
                .equal(NoteContactObx_.contactId, contactId.toLong())
                .build()
                .findFirst()
            
            if (existing == null) {
                val obx = NoteContactObx().apply {
                    this.noteId = noteId.toLong()
                    this.contactId = contactId.toLong()
                    this.remark = remark
                }
                noteContactBox.put(obx)
            }
        }
    }
    
    /**
     * 从笔记中移除联系人
     */
    fun removeContactFromNote(noteContact: NoteContactEntity): Job {
        // Launched without Dispatchers.IO, so the removal runs on the main dispatcher of
        // viewModelScope; no reload is started here.
        return viewModelScope.launch {
            noteContactBox.remove(noteContact.id.toLong())
        }
    }
    
    /**
     * 更新联系人备注
     */
    fun updateContactRemark(noteContact: NoteContactEntity): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // Only the remark is copied; an unknown id changes nothing.
            noteContactBox.get(noteContact.id.toLong())?.let { obx ->
                obx.remark = noteContact.remark
                noteContactBox.put(obx)
            }
        }
    }
    
    /**
     * 切换笔记置顶状态
     */
    fun togglePinNote(note: Note): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            val obx = noteBox.get(note.id.toLong()) ?: return@launch
            // Flips the stored value rather than note.isPinned, so a stale copy of the note still
            // toggles the current state. updatedAt moves to now.
            obx.isPinned = !obx.isPinned
            obx.updatedAt = System.currentTimeMillis()
            noteBox.put(obx)
            loadNotesAndReminders()
        }
    }

    /**
     * Filters the in-memory allNotes instead of querying, so it shows whatever the latest reload
     * produced. null is saved as -2. Example: selecting 3 saves 3 and keeps the notes whose
     * categoryId is 3.
     */
    fun selectCategory(categoryId: Int?) {
        _selectedCategoryId.value = categoryId
        val saveId = categoryId ?: -2
        prefs.edit().putInt(KEY_LAST_CATEGORY_ID, saveId).apply()
        viewModelScope.launch(Dispatchers.IO) {
            if (categoryId == null) {
                _selectedCategoryNotes.value = _allNotes.value
            } else if (categoryId == -1) {
                val filtered = _allNotes.value.filter { it.categoryId == null }
                _selectedCategoryNotes.value = filtered
            } else {
                val filtered = _allNotes.value.filter { it.categoryId == categoryId }
                _selectedCategoryNotes.value = filtered
            }
        }
    }
    
    /**
     * Names are not checked for duplicates. The new category appears once loadNoteCategories,
     * launched as its own coroutine, completes.
     */
    fun addNoteCategory(name: String, color: String = "#4CAF50"): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            val obx = NoteCategoryObx().apply {
                this.name = name
                this.color = color
            }
            noteCategoryBox.put(obx)
            loadNoteCategories()
        }
    }
    
    fun updateNoteCategory(category: NoteCategory): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // An unknown id ends the job; only name and color change.
            val obx = noteCategoryBox.get(category.id.toLong()) ?: return@launch
            obx.name = category.name
            obx.color = category.color
            noteCategoryBox.put(obx)
            loadNoteCategories()
        }
    }
    
    fun deleteNoteCategory(category: NoteCategory): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // If the deleted category is the selected one, the selection is reset to all notes and
            // saved as -2 before the row is removed.
            if (_selectedCategoryId.value == category.id) {
                _selectedCategoryId.value = null
                prefs.edit().putInt(KEY_LAST_CATEGORY_ID, -2).apply()
            }
            noteCategoryBox.remove(category.id.toLong())
            // Notes of the deleted category become uncategorized with their updatedAt unchanged,
            // and are written back in one batch put.
            val notes = noteBox.query().equal(NoteObx_.categoryId, category.id.toLong()).build().find()
            notes.forEach { it.categoryId = null }
            noteBox.put(notes)
            // Both reloads are launched separately, so categories and notes refresh independently.
            loadNoteCategories()
            loadNotesAndReminders()
        }
    }
    
    fun moveNoteToCategory(noteId: Int, categoryId: Int?): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            val obx = noteBox.get(noteId.toLong()) ?: return@launch
            // null moves the note to uncategorized. updatedAt changes, so the note can move in
            // updatedAt order.
            obx.categoryId = categoryId?.toLong()
            obx.updatedAt = System.currentTimeMillis()
            noteBox.put(obx)
            loadNotesAndReminders()
            // Counts are recomputed here against the database at once, and the launched reload
            // computes them again.
            updateCategoryNoteCount()
            if (_selectedCategoryId.value != null) {
                // Refilters allNotes for the current selection and saves that selection again.
                selectCategory(_selectedCategoryId.value)
            }
        }
    }
    
    /**
     * 获取笔记的提醒，同一笔记重复获取时先释放旧的 Query/Observer
     */
    fun getRemindersByNoteId(noteId: Int): StateFlow<List<NoteReminder>> {
        // Repeated calls for the same note return the same flow object.
        val flow = reminderFlows.getOrPut(noteId) {
            MutableStateFlow(emptyList())
        }
        
        reminderSubscriptions.remove(noteId)?.cancel()
        reminderQueries.remove(noteId)?.close()
        val query = noteReminderBox.query()
            .equal(NoteReminderObx_.noteId, noteId.toLong())
            .build()
        reminderQueries[noteId] = query
        // ObjectBox calls the observer on its own thread with the current result on subscribe and
        // again after every change to the reminder box. A StateFlow value may be set from any
        // thread.
        val subscription = query.subscribe().observer { list ->
            flow.value = list.map { obx ->
                NoteReminder(
                    id = obx.id.toInt(),
                    noteId = obx.noteId.toInt(),
                    reminderDate = obx.reminderDate,
                    isReminded = obx.isReminded,
                    reminderType = obx.reminderType,
                    reminderInterval = obx.reminderInterval,
                    reminderIntervalUnit = obx.reminderIntervalUnit,
                    reminderWeekDays = obx.reminderWeekDays,
                    reminderMonthDays = obx.reminderMonthDays,
                    reminderYearMonth = obx.reminderYearMonth,
                    reminderYearDay = obx.reminderYearDay,
                    reminderYearStartYear = obx.reminderYearStartYear,
                    reminderTime = obx.reminderTime,
                    isActiveReminder = obx.isActiveReminder,
                    createdAt = obx.createdAt
                )
            }
        }
        // Stored so that the next call for this note, or onCleared, can cancel it.
        reminderSubscriptions[noteId] = subscription
        
        return flow
    }
    
    /**
     * addReminderSync stores the reminder and schedules its alarm before the reload is launched.
     */
    fun addReminder(reminder: NoteReminder): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            addReminderSync(reminder)
            loadNotesAndReminders()
        }
    }

    /**
     * Replaces all of the note's reminders with at most one. Existing rows and alarms are removed
     * first so the new reminder is not deleted with them; passing null just clears them.
     */
    fun saveReminderForNote(noteId: Int, reminder: NoteReminder?): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            deleteReminderByNoteIdSync(noteId)
            if (reminder != null) {
                addReminderSync(reminder)
            }
            loadNotesAndReminders()
        }
    }

    /**
     * Runs on the caller's dispatcher except for the put. A null reminderDate is stored as 0.
     */
    suspend fun addReminderSync(reminder: NoteReminder) {
        val obx = NoteReminderObx().apply {
            this.noteId = reminder.noteId.toLong()
            this.reminderDate = reminder.reminderDate ?: 0L
            this.isReminded = reminder.isReminded
            this.reminderType = reminder.reminderType
            this.reminderInterval = reminder.reminderInterval
            this.reminderIntervalUnit = reminder.reminderIntervalUnit
            this.reminderWeekDays = reminder.reminderWeekDays
            this.reminderMonthDays = reminder.reminderMonthDays
            this.reminderYearMonth = reminder.reminderYearMonth
            this.reminderYearDay = reminder.reminderYearDay
            this.reminderYearStartYear = reminder.reminderYearStartYear
            this.reminderTime = reminder.reminderTime
            this.isActiveReminder = reminder.isActiveReminder
            this.createdAt = reminder.createdAt
        }
        withContext(Dispatchers.IO) {
            noteReminderBox.put(obx)
        }
        // put writes the new id into obx.id, so this copy carries the stored id that the scheduler
        // receives.
        val reminderWithId = reminder.copy(id = obx.id.toInt())
        NoteReminderScheduler.scheduleNoteReminder(getApplication(), reminderWithId)
    }

    fun updateReminder(reminder: NoteReminder): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // The old alarm is cancelled by id before the row is overwritten, so a reminder
            // switched to inactive ends up with no alarm.
            NoteReminderScheduler.cancelNoteReminderById(getApplication(), reminder.id)
            val obx = NoteReminderObx().apply {
                this.id = reminder.id.toLong()
                this.noteId = reminder.noteId.toLong()
                this.reminderDate = reminder.reminderDate ?: 0L
                this.isReminded = reminder.isReminded
                this.reminderType = reminder.reminderType
                this.reminderInterval = reminder.reminderInterval
                this.reminderIntervalUnit = reminder.reminderIntervalUnit
                this.reminderWeekDays = reminder.reminderWeekDays
                this.reminderMonthDays = reminder.reminderMonthDays
                this.reminderYearMonth = reminder.reminderYearMonth
                this.reminderYearDay = reminder.reminderYearDay
                this.reminderYearStartYear = reminder.reminderYearStartYear
                this.reminderTime = reminder.reminderTime
                this.isActiveReminder = reminder.isActiveReminder
                this.createdAt = reminder.createdAt
            }
            // The id is set, so put overwrites the whole existing row with these fields.
            noteReminderBox.put(obx)
            if (reminder.isActiveReminder) {
                NoteReminderScheduler.scheduleNoteReminder(getApplication(), reminder)
            }
            loadNotesAndReminders()
        }
    }
    
    fun deleteReminder(reminder: NoteReminder): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // The alarm is cancelled first, then the row is removed by id.
            NoteReminderScheduler.cancelNoteRemindersByIds(getApplication(), listOf(reminder.id))
            noteReminderBox.remove(reminder.id.toLong())
            loadNotesAndReminders()
        }
    }
    
    fun deleteReminderByNoteId(noteId: Int): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            deleteReminderByNoteIdSync(noteId)
            loadNotesAndReminders()
        }
    }

    suspend fun deleteReminderByNoteIdSync(noteId: Int) {
        withContext(Dispatchers.IO) {
            // All of the note's alarms are cancelled by id in one call, then the rows are removed
            // one by one. A note without reminders does nothing.
            val reminders = noteReminderBox.query()
                .equal(NoteReminderObx_.noteId, noteId.toLong())
                .build()
                .find()
            val reminderIds = reminders.map { it.id }
            NoteReminderScheduler.cancelNoteRemindersByIds(getApplication(), reminderIds.map { it.toInt() })
            reminders.forEach { obx ->
                noteReminderBox.remove(obx.id)
            }
        }
    }
    
    /**
     * 获取笔记的跟进记录
     */
    fun getFollowUpsByNoteId(noteId: Int): StateFlow<List<NoteFollowUp>> {
        // Uses the same caching pattern as getRemindersByNoteId, with results ordered newest
        // followDate first.
        val flow = followUpFlows.getOrPut(noteId) {
            MutableStateFlow(emptyList())
        }
        
        followUpSubscriptions.remove(noteId)?.cancel()
        followUpQueries.remove(noteId)?.close()
        val query = noteFollowUpBox.query()
            .equal(NoteFollowUpObx_.noteId, noteId.toLong())
            .orderDesc(NoteFollowUpObx_.followDate)
            .build()
        followUpQueries[noteId] = query
        val subscription = query.subscribe().observer { list ->
            flow.value = list.map { obx ->
                NoteFollowUp(
                    id = obx.id.toInt(),
                    noteId = obx.noteId.toInt(),
                    content = obx.content,
                    followDate = obx.followDate,
                    reminderDate = obx.reminderDate,
                    isReminded = obx.isReminded,
                    reminderType = obx.reminderType,
                    reminderInterval = obx.reminderInterval,
                    reminderIntervalUnit = obx.reminderIntervalUnit,
                    reminderWeekDays = obx.reminderWeekDays,
                    reminderMonthDays = obx.reminderMonthDays,
                    reminderYearMonth = obx.reminderYearMonth,
                    reminderYearDay = obx.reminderYearDay,
                    reminderYearStartYear = obx.reminderYearStartYear,
                    reminderTime = obx.reminderTime,
                    isActiveReminder = obx.isActiveReminder
                )
            }
        }
        followUpSubscriptions[noteId] = subscription
        
        return flow
    }
    
    suspend fun getFollowUpsForNote(noteId: Int): List<NoteFollowUp> {
        // One-shot read with the same order as getFollowUpsByNoteId; the result is not observed
        // afterwards.
        return withContext(Dispatchers.IO) {
            val query = noteFollowUpBox.query()
                .equal(NoteFollowUpObx_.noteId, noteId.toLong())
                .orderDesc(NoteFollowUpObx_.followDate)
                .build()
            query.find().map { obx ->
                NoteFollowUp(
                    id = obx.id.toInt(),
                    noteId = obx.noteId.toInt(),
                    content = obx.content,
                    followDate = obx.followDate,
                    reminderDate = obx.reminderDate,
                    isReminded = obx.isReminded,
                    reminderType = obx.reminderType,
                    reminderInterval = obx.reminderInterval,
                    reminderIntervalUnit = obx.reminderIntervalUnit,
                    reminderWeekDays = obx.reminderWeekDays,
                    reminderMonthDays = obx.reminderMonthDays,
                    reminderYearMonth = obx.reminderYearMonth,
                    reminderYearDay = obx.reminderYearDay,
                    reminderYearStartYear = obx.reminderYearStartYear,
                    reminderTime = obx.reminderTime,
                    isActiveReminder = obx.isActiveReminder
                )
            }
        }
    }
    
    fun addFollowUp(noteId: Int, content: String): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // A new follow-up gets followDate set to now and no reminder.
            val followUpObx = NoteFollowUpObx().apply {
                this.noteId = noteId.toLong()
                this.content = content
                this.followDate = System.currentTimeMillis()
                this.reminderDate = null
                this.isReminded = false
            }
            noteFollowUpBox.put(followUpObx)
            
            val noteObx = noteBox.get(noteId.toLong())
            if (noteObx != null) {
                // The first follow-up added to a note whose remark is null or empty becomes that
                // note's remark; later follow-ups leave it alone.
                if (noteObx.remark.isNullOrEmpty()) {
                    noteObx.remark = content
                    noteBox.put(noteObx)
                }
            }
            
            // Runs after the put so that the new follow-up is found as the latest one.
            refreshLatestFollowUpDate(noteId.toLong())
            loadNotesAndReminders()
        }
    }
    
    /**
     * 更新跟进记录
     */
    fun updateFollowUp(followUpId: Int, content: String): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            val followUpObx = noteFollowUpBox.get(followUpId.toLong())
            if (followUpObx != null) {
                followUpObx.content = content
                // followDate moves to now, so an edited follow-up becomes the note's newest, and
                // latestFollowUpDate follows it.
                followUpObx.followDate = System.currentTimeMillis()
                noteFollowUpBox.put(followUpObx)
                refreshLatestFollowUpDate(followUpObx.noteId)
                loadNotesAndReminders()
            }
        }
    }
    
    /**
     * 更新跟进记录内容（不更新followDate）
     */
    fun updateFollowUpContentOnly(followUpId: Int, content: String): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            val followUpObx = noteFollowUpBox.get(followUpId.toLong())
            if (followUpObx != null) {
                followUpObx.content = content
                noteFollowUpBox.put(followUpObx)
                // 不调用 refreshLatestFollowUpDate，避免创建时间被更新
                // 但需要刷新列表，因为搜索索引依赖 followUp.content
                loadNotesAndReminders()
            }
        }
    }
    
    /**
     * 删除跟进记录
     */
    fun deleteFollowUp(followUp: NoteFollowUp): Job {
        // Launched on the main dispatcher, but each step below switches to IO itself. Deleting
        // first lets both refreshes see only the remaining rows. Example: removing the newest
        // follow-up at 900 leaves latestFollowUpDate at the older 500, or null if none remain.
        return viewModelScope.launch {
            deleteFollowUpWithCascade(followUp)
            refreshLatestFollowUpDate(followUp.noteId.toLong())
            refreshLatestRemarkDate(followUp.noteId.toLong())
            loadNotesAndReminders()
        }
    }
    
    /**
     * 级联删除跟进记录
     * Returns whether the follow-up row was removed; its comments are deleted regardless.
     */
    private suspend fun deleteFollowUpWithCascade(followUp: NoteFollowUp): Boolean {
        // The alarm is cancelled before the rows are removed, and the comments are removed before
        // the follow-up they point to.
        return withContext(Dispatchers.IO) {
            // 先取消关联提醒
            if (followUp.isActiveReminder) {
                NoteReminderScheduler.cancelFollowUpReminder(getApplication<Application>(), followUp.id)
            }
            // 删除关联评论
            noteFollowUpCommentBox.query()
                .equal(NoteFollowUpCommentObx_.followUpId, followUp.id.toLong())
                .build().remove()
            // 删除跟进本身
            noteFollowUpBox.remove(followUp.id.toLong())
        }
    }
    
    /**
     * 更新跟进记录的提醒信息
     */
    fun updateFollowUpReminder(followUp: NoteFollowUp): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // Only the reminder fields are copied; content and followDate stay as stored. An
            // unknown id schedules nothing.
            val followUpObx = noteFollowUpBox.get(followUp.id.toLong())
            if (followUpObx != null) {
                followUpObx.apply {
                    reminderDate = followUp.reminderDate
                    isReminded = followUp.isReminded
                    reminderType = followUp.reminderType
                    reminderInterval = followUp.reminderInterval
                    reminderIntervalUnit = followUp.reminderIntervalUnit
                    reminderWeekDays = followUp.reminderWeekDays
                    reminderMonthDays = followUp.reminderMonthDays
                    reminderYearMonth = followUp.reminderYearMonth
                    reminderYearDay = followUp.reminderYearDay
                    reminderYearStartYear = followUp.reminderYearStartYear
                    reminderTime = followUp.reminderTime
                    isActiveReminder = followUp.isActiveReminder
                }
                noteFollowUpBox.put(followUpObx)
                // Scheduling or cancelling here keeps the system alarm in line with
                // isActiveReminder.
                if (followUp.isActiveReminder) {
                    NoteReminderScheduler.scheduleFollowUpReminder(getApplication(), followUp)
                } else {
                    NoteReminderScheduler.cancelFollowUpReminder(getApplication(), followUp.id)
                }
                loadNotesAndReminders()
            }
        }
    }
    
    /**
     * 清除跟进记录的提醒
     */
    fun clearFollowUpReminder(followUpId: Int): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            val followUpObx = noteFollowUpBox.get(followUpId.toLong())
            if (followUpObx != null) {
                // Resets the reminder fields to an inactive state, with reminderType 0, before the
                // alarm is cancelled.
                followUpObx.apply {
                    reminderDate = null
                    isReminded = false
                    reminderType = 0
                    reminderInterval = null
                    reminderWeekDays = null
                    reminderMonthDays = null
                    reminderYearMonth = null
                    reminderYearDay = null
                    reminderTime = null
                    isActiveReminder = false
                }
                noteFollowUpBox.put(followUpObx)
                NoteReminderScheduler.cancelFollowUpReminder(getApplication(), followUpObx.id.toInt())
                loadNotesAndReminders()
            }
        }
    }
    
    /**
     * Delegates to ReminderTextFormat and is used only when building reminderDisplayCache.
     */
    private fun formatReminderText(reminder: NoteReminder): String {
        return ReminderTextFormat.formatReminderText(reminder)
    }
    
    /**
     * ViewModel清理
     */
    override fun onCleared() {
        super.onCleared()
        
        // The box-wide subscriptions are cancelled first, so no new reload signals are emitted
        // during teardown.
        dataSubscriptions.cancel()

        // Each cancel or close is wrapped in runCatching, so one failure does not stop the rest
        // from being released.
        reminderSubscriptions.values.forEach { runCatching { it.cancel() } }
        reminderSubscriptions.clear()
        followUpSubscriptions.values.forEach { runCatching { it.cancel() } }
        followUpSubscriptions.clear()
        
        reminderQueries.values.forEach { runCatching { it.close() } }
        reminderQueries.clear()
        followUpQueries.values.forEach { runCatching { it.close() } }
        followUpQueries.clear()
        contactQueries.values.forEach { runCatching { it.close() } }
        contactQueries.clear()
        
        // Clearing the maps drops the cached flows; collectors that still hold one keep its last
        // value.
        reminderFlows.clear()
        followUpFlows.clear()
        contactFlows.clear()
    }
}
