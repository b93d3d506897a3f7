/*
 * Draws a clear control for the shared search query. While the query is non-empty, it shows a 24
 * dp icon button that sets the query to an empty string; otherwise it draws nothing. Because
 * clearing empties the query, the next composition removes the button itself.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchClearButton(
    private val searchQueryState: MutableState<String>
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    if ((changed and 0x3) == 0x2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1447074870, changed, -1, "com.ralrevo.plus.ui.screens.NotebookScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotebookScreen.kt:386)")
      }
      // The clear button only shows while there is a query
      if (searchQueryState.value.isNotEmpty()) {
        // The group exists only in the non-empty branch, so the remembered handler is dropped when
        // the query empties and recreated once text returns.
        composer.startReplaceGroup(-1229933197)
        // Keyed on the state object itself, so the lambda is rebuilt only when a different
        // MutableState is passed. The query text is not captured, because the handler only writes
        // it.
        val searchQueryChanged = composer.changed(searchQueryState)
        var onClearClick = composer.rememberedValue()
        if (searchQueryChanged || onClearClick == Composer.Empty) {
          onClearClick = { searchQueryState.value = "" }
          composer.updateRememberedValue(onClearClick)
        }
        composer.endReplaceGroup()
        IconButton(
          onClick = onClearClick as () -> Unit,
          modifier = Modifier.size(24.dp),
          enabled = false,
          colors = null,
          interactionSource = null,
          content = `ComposableSingletons$NotebookScreenKt`.`lambda-4`,
          composer = composer,
          changed = 196656,
          changed1 = 28
        )
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
