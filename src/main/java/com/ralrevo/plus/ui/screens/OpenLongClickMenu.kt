/*
 * Handler that writes its own note into the shared long-click state, so the note long-pressed last
 * replaces whatever note that state held before.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Note

internal class OpenLongClickMenu(
    private val note: Note,
    private val showLongClickMenuState: MutableState<Note?>
) : Function0<Unit> {
  override fun invoke() {
    setShowLongClickMenu(showLongClickMenuState, note)
  }

  private fun setShowLongClickMenu(showLongClickMenuState: MutableState<Note?>, newShowLongClickMenu: Note) {
    showLongClickMenuState.value = newShowLongClickMenu
  }
}
