package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState

/** Long-press on a log row → select it and open the long-press menu for it. */
internal class CallLogLongPressAction(
    private val entry: CallLogEntry,
    private val selectedNumber: MutableState<String?>,
    private val selectedName: MutableState<String?>,
    private val selectedContactId: MutableState<Int?>,
    private val showLongPressMenu: MutableState<Boolean>,
) : () -> Unit {
    /**
     * All three selection fields are written every time, even null name or contactId, so nothing
     * from a previously selected row survives.
     */
    override fun invoke() {
        selectedNumber.value = entry.number
        selectedName.value = entry.name
        selectedContactId.value = entry.contactId
        showLongPressMenu.value = true
    }
}
