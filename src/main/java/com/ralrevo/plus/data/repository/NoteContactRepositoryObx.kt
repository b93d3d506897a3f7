/*
 * Stores and looks up the links between notes and contacts in an ObjectBox box. Reads run on
 * Dispatchers.IO, either as a one-shot Flow or as suspend functions, while inserts, updates and
 * deletes call the box on the caller's dispatcher. The store and box are opened lazily, so
 * constructing the repository touches no database. Insert stamps createdAt, which the Flow query
 * sorts by.
 */
package com.ralrevo.plus.data.repository

import android.content.Context
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.NoteContactObx
import com.ralrevo.plus.data.model.NoteContactObx_
import io.objectbox.Box
import io.objectbox.BoxStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * 便签与联系人关联数据仓库 - ObjectBox版本
 * 提供关联数据的CRUD操作
 */
class NoteContactRepositoryObx(
    private val context: Context

) {
    /**
     * Resolved on first access from ObjectBoxDatabase and reused afterwards.
     */
    private val boxStore: BoxStore by lazy {
        ObjectBoxDatabase.getInstance(context)
    }
    
    /**
     * Derived from boxStore, so first use of this box also opens the store.
     */
    private val noteContactBox: Box<NoteContactObx> by lazy {
        boxStore.boxFor(NoteContactObx::class.java)
    }

    /**
     * 根据便签ID获取关联的联系人列表
     */
    fun getContactsByNoteId(noteId: Long): Flow<List<NoteContactObx>> = flow {
        // Sorted ascending by createdAt, so contacts come back in the order they were linked.
        val list = noteContactBox.query()
            .equal(NoteContactObx_.noteId, noteId)
            .order(NoteContactObx_.createdAt)
            .build()
            .find()
        // Emits once and completes, so later changes to the box are not seen by collectors.
        emit(list)
    }.flowOn(Dispatchers.IO)

    /**
     * 根据便签ID获取关联的联系人列表（同步）
     */
    suspend fun getContactsByNoteIdSync(noteId: Long): List<NoteContactObx> = withContext(Dispatchers.IO) {
        // Same filter as the Flow variant but with no ordering applied.
        noteContactBox.query()
            .equal(NoteContactObx_.noteId, noteId)
            .build()
            .find()
    }

    /**
     * 根据联系人ID获取关联的便签列表
     */
    suspend fun getNotesByContactId(contactId: Long): List<NoteContactObx> = withContext(Dispatchers.IO) {
        noteContactBox.query()
            .equal(NoteContactObx_.contactId, contactId)
            .build()
            .find()
    }

    /**
     * 获取所有关联记录（同步）
     */
    suspend fun getAllNoteContactsSync(): List<NoteContactObx> = withContext(Dispatchers.IO) {
        noteContactBox.query()
            .order(NoteContactObx_.id)
            .build()
            .find()
    }

    /**
     * 插入便签与联系人的关联记录
     */
    suspend fun insertNoteContact(noteContact: NoteContactObx): Long {
        // Overwrites any createdAt the caller set; put then returns the id, which is newly
        // assigned when the id is 0.
        noteContact.createdAt = System.currentTimeMillis()
        return noteContactBox.put(noteContact)
    }

    /**
     * 删除便签与联系人的关联记录
     */
    suspend fun deleteNoteContact(noteContact: NoteContactObx) {
        noteContactBox.remove(noteContact)
    }

    /**
     * 根据ID删除关联记录
     */
    suspend fun deleteNoteContactById(id: Long) {
        noteContactBox.remove(id)
    }

    /**
     * 删除便签的所有联系人关联
     */
    suspend fun deleteAllContactsByNoteId(noteId: Long) {
        val list = noteContactBox.query()
            .equal(NoteContactObx_.noteId, noteId)
            .build()
            .find()
        // An empty match removes nothing and leaves the box unchanged.
        noteContactBox.remove(list)
    }

    /**
     * 根据便签ID和联系人ID查询关联记录
     */
    suspend fun getNoteContact(noteId: Long, contactId: Long): NoteContactObx? = withContext(Dispatchers.IO) {
        // 使用查询条件查找特定便签和联系人的关联记录
        noteContactBox.query()
            .equal(NoteContactObx_.noteId, noteId)
            .equal(NoteContactObx_.contactId, contactId)
            .build()
            .findFirst()
    }

    /**
     * 更新关联记录
     */
    suspend fun updateNoteContact(noteContact: NoteContactObx) {
        // Unlike insert, createdAt is stored exactly as the caller passes it.
        noteContactBox.put(noteContact)
    }
}
