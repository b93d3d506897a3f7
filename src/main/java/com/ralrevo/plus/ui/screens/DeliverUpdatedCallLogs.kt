package com.ralrevo.plus.ui.screens

/** Deliver refreshed [updatedLogs] to [callback]; runs inside the [loadCallLogs] coroutine. */
internal fun deliverUpdatedCallLogs(callback: (List<CallLogEntry>) -> Unit, updatedLogs: List<CallLogEntry>) {
    // Hands over the refreshed list unchanged, on the loading coroutine's thread.
    callback(updatedLogs)
}
