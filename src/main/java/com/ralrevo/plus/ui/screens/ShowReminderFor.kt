/*
 * Stores the note it is called with into the reminder-dialog state, replacing any note held
 * before.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Note

internal class ShowReminderFor(
    private val showReminderDialogState: MutableState<Note?>
) : Function1<Note, Unit> {
  override fun invoke(selectedNote: Note) {
    showReminderDialogState.value = selectedNote
  }
}
