/*
 * Builds each row of the call-log list. It looks up the entry by index, wraps it in a tap handler
 * that calls the number and a long-press handler that writes the selection states, and passes both
 * to CallLogItem. The screen shares those selection states to drive its long-press menu.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Renders one call-log row hosting [CallLogItem]; clicking calls it, long-pressing opens the long-press menu. */
internal class CallLogItemContent(
    private val items: List<CallLogEntry>,
    private val context: Context,
    private val selectedNumber: MutableState<String?>,
    private val selectedName: MutableState<String?>,
    private val selectedContactId: MutableState<Int?>,
    private val showLongPressMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Keyed on context and entry, so CallLogItem keeps the same handler while the row's entry
        // is unchanged.
        val onClick = remember(context, entry) { CallLogCallAction(context, entry) }
        val onLongClick = remember(entry) {
            CallLogLongPressAction(entry, selectedNumber, selectedName, selectedContactId, showLongPressMenu)
        }
        CallLogItem(entry, onClick, onLongClick)
    }
}
