/*
 * Saves the edited note text through the view model when its DisposableEffect is disposed, but
 * only if the text differs from the last saved copy.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.ralrevo.plus.viewmodel.NoteViewModel

// 在组合销毁时更新后端数据
internal class NoteEditDisposableEffect(
    private var viewModel: NoteViewModel,
    private var noteId: Int,
    private var editingNoteContent: MutableState<String>,
    private var originalNoteContent: MutableState<String>
) : DisposableEffectResult {
    /**
     * The states are read at disposal time, so text already saved by the debounce does not cause a
     * second save.
     */
    override fun dispose() {
        // 只有当内容发生变化时才更新数据
        if (editingNoteContent.value != originalNoteContent.value) {
            viewModel.updateNoteContent(noteId, editingNoteContent.value)
        }
    }
}
