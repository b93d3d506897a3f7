/*
 * Saves a new category under an ObjectBox-assigned id, then reloads the category list.
 */
package com.ralrevo.plus.viewmodel

import com.ralrevo.plus.data.model.NoteCategoryObx

fun NoteViewModel.addNoteCategory(
    name: String,
    color: String,
) {
    val obx = NoteCategoryObx(0L, name, color)
    noteCategoryBox.put(obx)
    loadNoteCategories()
}
