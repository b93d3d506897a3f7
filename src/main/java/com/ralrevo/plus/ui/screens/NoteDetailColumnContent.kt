/*
 * Shows a note's body in one of two modes: selectable read-only text, or, when the editing flag is
 * set, an inline text field that saves through the view model. Each keystroke updates
 * editingNoteContent and restarts a half-second wait. After the wait, the text is saved only if it
 * differs from originalNoteContent, and that copy is then advanced. When the editor leaves
 * composition, a disposal result saves any text typed after the last save.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.viewmodel.NoteViewModel

import kotlinx.coroutines.delay

@Composable
internal fun NoteDetailColumnContent(
    viewModel: NoteViewModel,
    noteId: Int,
    isEditingNoteContent: MutableState<Boolean>,
    editingNoteContent: MutableState<String>,
    hasTextFieldFocus: MutableState<Boolean>,
    originalNoteContent: MutableState<String>,
    currentNote: Note
) {
        Column(modifier = Modifier
            .padding(16.dp)
        ) {//是否可编辑
            // Clearing the flag removes this whole branch, which disposes the effects below and
            // runs the final save.
            if (isEditingNoteContent.value) {
                // 显示内容编辑框
                BasicTextField(
                    value = editingNoteContent.value,
                    onValueChange = { editingNoteContent.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focusState ->
                            hasTextFieldFocus.value = focusState.isFocused
                        },
                    textStyle = MaterialTheme.typography.bodyLarge,
                    decorationBox = { innerTextField ->
                        innerTextField()
                    }
                )

                // 内容变化时更新后端数据
                LaunchedEffect(editingNoteContent.value) {
                    // 等待用户停止输入
                    delay(500)
                    // The effect is keyed on the text, so a new keystroke cancels the pending
                    // delay and starts it again. For example, typing "ab" within 500 ms ends in a
                    // single save of "ab".
                    if (editingNoteContent.value != originalNoteContent.value) {
                        // 当内容发生变化是才更新数据
                        viewModel.updateNoteContent(noteId, editingNoteContent.value)
                        // 文本状态同步
                        originalNoteContent.value = editingNoteContent.value
                    }
                }

                // 在组合销毁时更新后端数据
                DisposableEffect(Unit) {
                    // Keyed on Unit, so this runs once, when the edit branch leaves composition,
                    // rather than on every keystroke.
                    NoteEditDisposableEffect(viewModel, noteId, editingNoteContent, originalNoteContent)
                }
            } else {
                // 默认的文本显示逻辑
                SelectionContainer {
                    NoteContentTextContent(
                        currentNote,
                        editingNoteContent,
                        originalNoteContent,
                        isEditingNoteContent
                    )
                }
            }
        }
    }
