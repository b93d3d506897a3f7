package com.ralrevo.plus.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.CategoryWithCount
import com.ralrevo.plus.data.repository.CategoryRepositoryAdapter
import com.ralrevo.plus.di.ServiceLocator
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Categories for the list filter, the contact forms and category management, read through
 * CategoryRepositoryAdapter. The repository's flow emits one snapshot, so every write bumps the
 * refresh signal and the list is read again.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class CategoryViewModel(
    private val appContext: Context
) : ViewModel() {

    private val repository: CategoryRepositoryAdapter = ServiceLocator.getCategoryRepository(appContext)

    val allCategories: StateFlow<List<Category>> =
        _refreshSignal
            .flatMapLatest { repository.getAllCategories() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // allCategories' getter already has the JVM name getAllCategories.
    @JvmName("getAllCategoriesState")
    fun getAllCategories(): StateFlow<List<Category>> = allCategories

    fun insertCategory(category: Category) {
        viewModelScope.launch {
            // A new category goes after the last one in the saved order.
            repository.insertCategory(category.copy(sortOrder = repository.getNextSortOrder()))
            _refreshSignal.value = System.currentTimeMillis()
        }
    }

    fun updateCategory(category: Category) {
        viewModelScope.launch {
            repository.updateCategory(category)
            _refreshSignal.value = System.currentTimeMillis()
        }
    }

    fun deleteCategory(category: Category) {
        viewModelScope.launch {
            repository.deleteCategory(category)
            _refreshSignal.value = System.currentTimeMillis()
        }
    }

    fun saveCategoriesOrder(categories: List<Category>) {
        viewModelScope.launch {
            repository.saveCategoriesOrder(categories)
            _refreshSignal.value = System.currentTimeMillis()
        }
    }

    suspend fun getCategoryContactCounts(): List<CategoryWithCount> {
        return repository.getCategoryContactCounts()
    }

    suspend fun getTotalContactCount(): Int {
        return repository.getTotalContactCount()
    }

    suspend fun getUncategorizedContactCount(): Int {
        return repository.getUncategorizedContactCount()
    }

    companion object {
        // Shared by every instance: each screen has its own view model, and a change made in
        // category management must be read again by the list filter and the contact forms.
        private val _refreshSignal = MutableStateFlow(0L)

        fun Factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return CategoryViewModel(context.applicationContext) as T
            }
        }
    }
}
