/*
 * Extension that puts a NoteCategoryObx built from the category's id, name and color, overwriting
 * the row with that id, then calls loadNoteCategories to refresh categories and counts.
 */
package com.ralrevo.plus.viewmodel

import androidx.lifecycle.viewModelScope
import com.ralrevo.plus.data.model.NoteCategory
import com.ralrevo.plus.data.model.NoteCategoryObx
import kotlinx.coroutines.launch

// 保存小项目标签并重新加载
fun NoteViewModel.updateNoteCategory(category: NoteCategory) {
    viewModelScope.launch {
        val categoryObx = NoteCategoryObx(
            category.id,
            category.name,
            category.color
        )
        noteCategoryBox.put(categoryObx)
        loadNoteCategories()
    }
}
