/*
 * Reads and writes note categories and notes in an ObjectBox store whose two boxes are opened
 * lazily on first use. Notes link to a category through a nullable categoryId, and null means
 * uncategorized. Read methods run a one-time query, and their flows emit a single list per
 * collection, so they do not update after later writes. Deleting a category also detaches its
 * notes.
 */
package com.ralrevo.plus.data.repository

import android.content.Context
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.NoteCategoryObx
import com.ralrevo.plus.data.model.NoteCategoryObx_
import com.ralrevo.plus.data.model.NoteObx
import com.ralrevo.plus.data.model.NoteObx_
import io.objectbox.Box
import io.objectbox.BoxStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * 笔记分类仓库 - ObjectBox 实现
 */
class NoteCategoryRepositoryObx(private val context: Context) {

    /**
     * Lazy, so the database is only opened when a method first touches either box.
     */
    private val boxStore: BoxStore by lazy {
        ObjectBoxDatabase.getInstance(context)
    }

    private val noteCategoryBox: Box<NoteCategoryObx> by lazy {
        boxStore.boxFor(NoteCategoryObx::class.java)
    }

    private val noteBox: Box<NoteObx> by lazy {
        boxStore.boxFor(NoteObx::class.java)
    }

    /**
     * 获取所有分类
     */
    fun getAllCategories(): Flow<List<NoteCategoryObx>> = flow {
        // Categories come back in ascending name order, the same order as getAllCategoriesSync.
        val categories = noteCategoryBox.query()
            .order(NoteCategoryObx_.name)
            .build()
            .find()
        emit(categories)
    }.flowOn(Dispatchers.IO)

    /**
     * 获取所有分类（同步）
     */
    suspend fun getAllCategoriesSync(): List<NoteCategoryObx> = withContext(Dispatchers.IO) {
        noteCategoryBox.query()
            .order(NoteCategoryObx_.name)
            .build()
            .find()
    }

    /**
     * 根据 ID 获取分类
     */
    suspend fun getCategoryById(id: Long): NoteCategoryObx? {
        // This read runs on the caller's thread despite suspend, and returns null when no category
        // has this id.
        return noteCategoryBox.get(id)
    }

    /**
     * 获取分类的笔记数量映射
     */
    suspend fun getCategoryNoteCounts(): Map<Long, Int> = withContext(Dispatchers.IO) {
        // Runs one count query per category, so three categories mean three queries, and a
        // category with no notes maps to 0.
        val categories = noteCategoryBox.all
        categories.associate { category ->
            category.id to noteBox.query()
                .equal(NoteObx_.categoryId, category.id)
                .build()
                .count()
                .toInt()
        }
    }

    /**
     * 获取未分类笔记数量
     */
    suspend fun getUncategorizedNoteCount(): Int = withContext(Dispatchers.IO) {
        noteBox.query()
            .isNull(NoteObx_.categoryId)
            .build()
            .count()
            .toInt()
    }

    /**
     * 获取未分类的笔记
     */
    fun getUncategorizedNotes(): Flow<List<NoteObx>> = flow {
        // Descending on isPinned puts pinned notes first, and within each group the most recently
        // updated note comes first.
        val notes = noteBox.query()
            .isNull(NoteObx_.categoryId)
            .orderDesc(NoteObx_.isPinned)
            .orderDesc(NoteObx_.updatedAt)
            .build()
            .find()
        emit(notes)
    }.flowOn(Dispatchers.IO)

    /**
     * 根据分类 ID 获取笔记
     */
    fun getNotesByCategoryId(categoryId: Long): Flow<List<NoteObx>> = flow {
        val notes = noteBox.query()
            .equal(NoteObx_.categoryId, categoryId)
            .orderDesc(NoteObx_.isPinned)
            .orderDesc(NoteObx_.updatedAt)
            .build()
            .find()
        emit(notes)
    }.flowOn(Dispatchers.IO)

    /**
     * 插入分类
     */
    suspend fun insertCategory(category: NoteCategoryObx): Long {
        return noteCategoryBox.put(category)
    }

    /**
     * 更新分类
     */
    suspend fun updateCategory(category: NoteCategoryObx) {
        noteCategoryBox.put(category)
    }

    /**
     * 删除分类
     * 删除分类后，该分类下的笔记变为未分类
     */
    suspend fun deleteCategory(category: NoteCategoryObx) {
        // 删除分类
        noteCategoryBox.remove(category)

        // 将该分类下的笔记更新为未分类
        val noteTransform = noteBox.query()
            .equal(NoteObx_.categoryId, category.id)
            .build()
        // The category is already removed here, so this clears categoryId on every note that still
        // points to it, then writes them back in one put.
        val notes = noteTransform.find()
        notes.forEach { it.categoryId = null }
        noteBox.put(notes)
    }
}
