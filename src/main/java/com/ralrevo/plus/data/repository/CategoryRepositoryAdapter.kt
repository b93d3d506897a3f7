/*
 * Exposes category and contact data as domain Category and Contact models by wrapping a
 * CategoryRepositoryObx built from the given Context. Reads convert ObjectBox entities through
 * DataMapper extension functions. Writes convert domain models into entities before delegating.
 * Counts, moves and sort positions pass through unchanged.
 */
package com.ralrevo.plus.data.repository

import com.ralrevo.plus.data.repository.DataMapper.toCategories
import com.ralrevo.plus.data.repository.DataMapper.toCategoryObx
import com.ralrevo.plus.data.repository.DataMapper.toContacts
import android.content.Context

import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.Contact

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 分类数据仓库适配器 - 基于ObjectBox
 * 将ObjectBox实体转换为领域模型
 */
class CategoryRepositoryAdapter(context: Context) {

    /**
     * Each adapter creates and owns its own underlying repository instance.
     */
    private val obxRepository = CategoryRepositoryObx(context)

    /**
     * 获取所有分类
     */
    fun getAllCategories(): Flow<List<Category>> {
        // The mapping runs on every emission, so each update from the underlying flow is converted
        // again.
        return obxRepository.getAllCategories().map { obxCategories ->
            obxCategories.toCategories()
        }
    }

    /**
     * 插入分类
     */
    suspend fun insertCategory(category: Category): Long {
        val obxCategory = category.toCategoryObx()
        return obxRepository.insertCategory(obxCategory)
    }

    /**
     * 更新分类
     */
    suspend fun updateCategory(category: Category) {
        val obxCategory = category.toCategoryObx()
        obxRepository.updateCategory(obxCategory)
    }

    /**
     * 删除分类
     */
    suspend fun deleteCategory(category: Category) {
        val obxCategory = category.toCategoryObx()
        obxRepository.deleteCategory(obxCategory)
    }

    /**
     * 获取分类联系人统计
     */
    suspend fun getCategoryContactCounts(): List<com.ralrevo.plus.data.model.CategoryWithCount> {
        val countMap = obxRepository.getCategoryContactCounts()
        // Each map entry becomes one CategoryWithCount with an empty name, so callers needing
        // names must match them by id against the category list.
        return countMap.map { (categoryId, count) ->
            com.ralrevo.plus.data.model.CategoryWithCount(
                id = categoryId.toInt(),
                name = "", // 名称不在统计结果中，留空
                count = count.toInt()
            )
        }
    }

    /**
     * 获取未分类联系人数量
     */
    suspend fun getUncategorizedContactCount(): Int {
        return obxRepository.getUncategorizedContactCount()
    }

    /**
     * 获取总联系人数量
     */
    suspend fun getTotalContactCount(): Int {
        return obxRepository.getTotalContactCount()
    }

    /**
     * 获取未分类联系人
     */
    fun getUncategorizedContacts(): Flow<List<Contact>> {
        return obxRepository.getUncategorizedContacts().map { obxContacts ->
            obxContacts.toContacts()
        }
    }

    /**
     * 移动分类位置
     */
    suspend fun moveCategory(fromPosition: Int, toPosition: Int) {
        // Positions go through as given; this method does no bounds checking.
        obxRepository.moveCategory(fromPosition, toPosition)
    }

    /**
     * 保存分类排序
     */
    suspend fun saveCategoriesOrder(categories: List<Category>) {
        // The whole list is converted first and handed over in one call, keeping the caller's
        // order.
        val obxCategories = categories.map { it.toCategoryObx() }
        obxRepository.saveCategoriesOrder(obxCategories)
    }

    /**
     * 刷新分类数据
     */
    suspend fun refreshCategories(): List<Category> {
        // This returns a one-time snapshot, unlike the Flow from getAllCategories.
        return obxRepository.refreshCategories().toCategories()
    }

    /**
     * 获取下一个排序位置
     */
    suspend fun getNextSortOrder(): Int {
        return obxRepository.getNextSortOrder()
    }
}
