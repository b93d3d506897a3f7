package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteCategory
import com.ralrevo.plus.viewmodel.NoteViewModel

/**
 * Dropdown body for the category filter: "all", an optional "uncategorized" entry, one entry per
 * category, then "manage categories". The view model receives null for all and -1 for
 * uncategorized.
 */
@Composable
internal fun ColumnScope.CategoryDropdownContent(
    viewModel: NoteViewModel,
    categoryExpandedState: MutableState<Boolean>,
    selectedCategoryIdState: State<Int?>,
    notesState: State<List<Note>>,
    allNoteCategoriesState: State<List<NoteCategory>>,
    categoryNoteCountState: State<Map<Int, Int>>,
    showCategoryManagerState: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("全部") },
        onClick = {
            viewModel.selectCategory(null)
            categoryExpandedState.value = false
        },
        trailingIcon = { SelectedCheck(selectedCategoryIdState.value == null) }
    )
    val currentNotes = notesState.value
    // Counts notes whose categoryId is null. With no such notes the count is 0, and the
    // uncategorized entry and its divider are left out.
    val uncategorizedCount = currentNotes.filter { noteIt ->
        noteIt.categoryId == null
    }.size
    if (uncategorizedCount > 0) {
        Divider()
        DropdownMenuItem(
            text = { Text("未分类 ($uncategorizedCount)") },
            onClick = {
                viewModel.selectCategory(-1)
                categoryExpandedState.value = false
            },
            trailingIcon = { SelectedCheck(selectedCategoryIdState.value == -1) }
        )
    }
    Divider()
    allNoteCategoriesState.value.forEach { category ->
        // A category missing from the count map shows 0.
        val count = categoryNoteCountState.value[category.id] ?: 0
        DropdownMenuItem(
            text = { Text("${category.name} ($count)") },
            onClick = {
                // Applies the category's id as the filter, then closes the menu.
                viewModel.selectCategory(category.id)
                categoryExpandedState.value = false
            },
            leadingIcon = { CategoryColorDot(category) },
            trailingIcon = { SelectedCheck(selectedCategoryIdState.value == category.id) }
        )
    }
    Divider()
    DropdownMenuItem(
        text = { Text("管理分类") },
        onClick = {
            categoryExpandedState.value = false
            showCategoryManagerState.value = true
        }
    )
}

@Composable
private fun SelectedCheck(selected: Boolean) {
    if (selected) {
        Icon(Icons.Default.Check, contentDescription = "已选", tint = Color(0xFF2196F3))
    }
}

/** The category's colour as a small dot; an unparseable colour shows grey. */
@Composable
internal fun CategoryColorDot(category: NoteCategory) {
    Box(
        modifier = Modifier
            .size(12.dp)
            .clip(CircleShape)
            .background(runCatching { Color(category.color.toColorInt()) }.getOrDefault(Color.Gray))
    )
}
