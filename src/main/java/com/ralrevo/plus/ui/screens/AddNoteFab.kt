/*
 * Draws the add-note floating action button from shared screen state. A click shows a long toast
 * when ActivationManager reports read-only mode. Otherwise it clears the note being edited and the
 * temporary note id, then sets the edit-dialog flag to true. The click handler is remembered
 * across recompositions and is rebuilt only on first composition or when a different Context
 * instance arrives.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.utils.ActivationManager

internal class AddNoteFab(
    private val context: Context,
    private val editingNoteState: MutableState<Note?>,
    private val tempNoteIdState: MutableState<Int?>,
    private val showEditDialogState: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // When the caller's flags report no change and the composer may skip, the whole group is
    // skipped and the button already drawn stays as it was.
    if ((changed and 0x3) == 0x2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-232079147, changed, -1, "com.ralrevo.plus.ui.screens.NotebookScreen.<anonymous> (NotebookScreen.kt:477)")
      }
      composer.startReplaceGroup(1619384726)
      // The handler captures the context for its toast, so a new Context instance must produce a
      // new lambda rather than reuse one bound to the old context.
      val contextChanged = composer.changedInstance(context)
      var onAddClick = composer.rememberedValue()
      if (contextChanged || onAddClick == Composer.Empty) {
        onAddClick = {
          if (ActivationManager.isReadOnlyMode()) {
            Toast.makeText(context, "试用期已结束，请激活后再添加笔记", Toast.LENGTH_LONG).show()
          } else {
            // Clearing both fields before raising the flag means the dialog, once shown, holds no
            // existing note or id to edit.
            setEditingNote(editingNoteState, null)
            setTempNoteId(tempNoteIdState, null)
            setShowEditDialog(showEditDialogState, true)
          }
        }
        composer.updateRememberedValue(onAddClick)
      }
      composer.endReplaceGroup()
      FloatingActionButton(
        onClick = onAddClick as () -> Unit,
        modifier = null,
        shape = null,
        containerColor = 0L,
        contentColor = 0L,
        elevation = null,
        interactionSource = null,
        content = `ComposableSingletons$NotebookScreenKt`.`lambda-5`,
        composer = composer,
        changed = 12582912,
        changed1 = 126
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }

  private fun setEditingNote(editingNoteState: MutableState<Note?>, newEditingNote: Note?) {
    editingNoteState.value = newEditingNote
  }

  private fun setTempNoteId(tempNoteIdState: MutableState<Int?>, newTempNoteId: Int?) {
    tempNoteIdState.value = newTempNoteId
  }

  private fun setShowEditDialog(showEditDialogState: MutableState<Boolean>, newShowEditDialog: Boolean) {
    showEditDialogState.value = newShowEditDialog
  }
}
