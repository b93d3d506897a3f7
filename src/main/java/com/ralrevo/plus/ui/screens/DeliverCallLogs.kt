package com.ralrevo.plus.ui.screens

/** Deliver [callLogs] to [callback]; runs inside the [loadCallLogs] coroutine. */
internal fun deliverCallLogs(callback: (List<CallLogEntry>) -> Unit, callLogs: List<CallLogEntry>) {
    // Hands over the list unchanged, on the loading coroutine's thread.
    callback(callLogs)
}
