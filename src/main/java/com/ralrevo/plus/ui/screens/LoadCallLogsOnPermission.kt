package com.ralrevo.plus.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/** Reads the call log, then publishes it and stops the loading spinner. */
internal suspend fun loadCallLogsOnPermission(
    context: Context,
    callLogs: MutableState<List<CallLogEntry>>,
    isLoading: MutableState<Boolean>,
) {
    // Publishes the result before clearing isLoading; an empty list still ends loading.
    loadCallLogs(context) { result ->
        callLogs.value = result
        isLoading.value = false
    }
}
