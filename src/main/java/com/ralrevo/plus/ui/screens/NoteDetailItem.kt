/*
 * Wraps a note's detail content in a white card with 12 dp rounded corners and a 2 dp shadow, for
 * use as an item in a lazy list. Every argument goes unchanged to NoteDetailColumnContent. The
 * edit flag, the editing and original copies of the text, and the focus state therefore stay owned
 * by the caller and are shared across recompositions of the item.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.viewmodel.NoteViewModel

/**
 * 笔记卡片
 * 用于显示单个笔记的详细信息
 *
 * Used as a lazy list item, and itemScope is never read. The Card's content lambda supplies
 * the ColumnScope passed to the column content.
 */
@Composable
internal fun LazyItemScope.NoteHeaderItem(
    viewModel: NoteViewModel,
    noteId: Int,
    isEditingNoteContent: MutableState<Boolean>,
    editingNoteContent: MutableState<String>,
    hasTextFieldFocus: MutableState<Boolean>,
    originalNoteContent: MutableState<String>,
    currentNote: Note
) {
        // The card spans the full width, and the column inside adds its own 16 dp padding.
        Card(
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 2.dp
            )
        ) {
            NoteDetailColumnContent(
                viewModel,
                noteId,
                isEditingNoteContent,
                editingNoteContent,
                hasTextFieldFocus,
                originalNoteContent,
                currentNote
            )
        }
    }
