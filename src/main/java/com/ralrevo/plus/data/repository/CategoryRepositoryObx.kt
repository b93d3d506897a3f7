/*
 * Reads and writes categories and their contacts in an ObjectBox store that ObjectBoxDatabase
 * supplies on first use, and keeps category order in the sortOrder field. The one-shot flows and
 * the suspend readers all run queries sorted by sortOrder. The counting methods query contacts by
 * categoryId, where a null categoryId means uncategorized. Deleting a category moves its contacts
 * to uncategorized, and the reorder methods rewrite sortOrder as 0 to n-1 in list order. Each flow
 * emits a single snapshot and then completes, so callers must collect again to see later changes.
 */
package com.ralrevo.plus.data.repository

import android.content.Context
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.CategoryObx
import com.ralrevo.plus.data.model.CategoryObx_
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.data.model.ContactObx_
import io.objectbox.Box
import io.objectbox.BoxStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * 分类数据仓库 ObjectBox 版本
 * 处理分类和相关联系人的操作
 */
class CategoryRepositoryObx(private val context: Context) {

    /**
     * The store and both boxes are opened lazily, so nothing touches the database until a method
     * first needs it.
     */
    private val boxStore: BoxStore by lazy { ObjectBoxDatabase.getInstance(context) }
    internal val categoryBox: Box<CategoryObx> by lazy { boxStore.boxFor(CategoryObx::class.java) }
    private val contactBox: Box<ContactObx> by lazy { boxStore.boxFor(ContactObx::class.java) }

    /**
     * 获取所有分类（按排序顺序Flow）
     */
    fun getAllCategories(): Flow<List<CategoryObx>> = flow {
        // The query runs once, when the flow is collected, on the IO dispatcher set by flowOn.
        val categories = categoryBox.query()
            .order(CategoryObx_.sortOrder)
            .build()
            .find()
        emit(categories)
    }.flowOn(Dispatchers.IO)

    /**
     * 刷新分类列表
     */
    suspend fun refreshCategories(): List<CategoryObx> {
        return withContext(Dispatchers.IO) {
            categoryBox.query()
                .order(CategoryObx_.sortOrder)
                .build()
                .find()
        }
    }

    /**
     * 获取所有分类（同步）
     */
    suspend fun getAllCategoriesSync(): List<CategoryObx> {
        return withContext(Dispatchers.IO) {
            categoryBox.query()
                .order(CategoryObx_.sortOrder)
                .build()
                .find()
        }
    }

    /**
     * 根据 ID 获取分类
     */
    suspend fun getCategoryById(id: Long): CategoryObx? {
        // There is no withContext here, so the lookup runs on the caller's dispatcher. It returns
        // null when no category has this id.
        return categoryBox.get(id)
    }

    /**
     * 获取分类的联系人数量
     */
    suspend fun getCategoryContactCounts(): Map<Long, Int> {
        return withContext(Dispatchers.IO) {
            val categories = categoryBox.all
            val counts = mutableMapOf<Long, Int>()
            
            for (category in categories) {
                // This runs one count query per category. A category with no contacts still gets
                // an entry of 0.
                val count = contactBox.query()
                    .equal(ContactObx_.categoryId, category.id)
                    .build()
                    .count()
                counts[category.id] = count.toInt()
            }
            counts
        }
    }

    /**
     * 获取未分类的联系人数量
     */
    suspend fun getUncategorizedContactCount(): Int {
        return withContext(Dispatchers.IO) {
            contactBox.query()
                .isNull(ContactObx_.categoryId)
                .build()
                .count()
                .toInt()
        }
    }

    /**
     * 获取联系人总数
     */
    suspend fun getTotalContactCount(): Int {
        return withContext(Dispatchers.IO) {
            // This loads every contact just to take the list size.
            contactBox.all.size
        }
    }

    /**
     * 获取未分类的联系人列表
     */
    fun getUncategorizedContacts(): Flow<List<ContactObx>> = flow {
        val contacts = contactBox.query()
            .isNull(ContactObx_.categoryId)
            .order(ContactObx_.name)
            .build()
            .find()
        emit(contacts)
    }.flowOn(Dispatchers.IO)

    /**
     * 插入分类
     */
    suspend fun insertCategory(category: CategoryObx): Long {
        return categoryBox.put(category)
    }

    /**
     * 更新分类
     */
    suspend fun updateCategory(category: CategoryObx) {
        categoryBox.put(category)
    }

    /**
     * 删除分类
     */
    suspend fun deleteCategory(category: CategoryObx) {
        // 删除分类
        categoryBox.remove(category)

        // 再将该分类下的联系人移到未分类
        val contactsInCategory = contactBox.query()
            .equal(ContactObx_.categoryId, category.id)
            .build()
            .find()
        
        for (contact in contactsInCategory) {
            // Clearing categoryId puts the contact in the set counted by
            // getUncategorizedContactCount. All changed contacts are written back in a single put.
            contact.categoryId = null
        }
        contactBox.put(contactsInCategory)
    }

    /**
     * 移动分类顺序
     */
    suspend fun moveCategory(fromPosition: Int, toPosition: Int) {
        withContext(Dispatchers.IO) {
            val categories = categoryBox.query()
                .order(CategoryObx_.sortOrder)
                .build()
                .find()
            
            // Out-of-range or equal positions leave storage untouched. For example, with order A,
            // B, C, moving position 0 to 2 gives B, C, A with sortOrder 0, 1, 2.
            if (fromPosition in categories.indices && toPosition in categories.indices && fromPosition != toPosition) {
                val category = categories[fromPosition]
                categories.removeAt(fromPosition)
                categories.add(toPosition, category)
                
                categories.forEachIndexed { index, cat ->
                    cat.sortOrder = index
                }
                // Every category is rewritten, not only the moved one, so any gaps or duplicates
                // in sortOrder become consecutive indices.
                categoryBox.put(categories)
            }
        }
    }

    /**
     * 保存分类排序顺序
     */
    suspend fun saveCategoriesOrder(categories: List<CategoryObx>) {
        withContext(Dispatchers.IO) {
            // The order of the given list becomes the stored order. The passed objects are changed
            // in place before the put.
            categories.forEachIndexed { index, category ->
                category.sortOrder = index
            }
            categoryBox.put(categories)
        }
    }

    /**
     * 获取下一个排序顺序值
     */
    suspend fun getNextSortOrder(): Int {
        return withContext(Dispatchers.IO) {
            // This takes the highest sortOrder, or -1 when there are no categories, so the first
            // category gets 0. A maximum of 4 yields 5.
            val maxOrder = categoryBox.query()
                .orderDesc(CategoryObx_.sortOrder)
                .build()
                .find()
                .firstOrNull()
            ?.sortOrder ?: -1
            
            maxOrder + 1
        }
    }
}
