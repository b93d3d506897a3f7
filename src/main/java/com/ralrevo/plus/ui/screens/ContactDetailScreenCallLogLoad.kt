/*
 * Runs the call-log query for a contact's phone numbers inside a coroutine and publishes the
 * result to shared Compose state.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * 通话记录权限回调后加载该联系人号码对应的通话记录。
 */
internal class ContactDetailScreenCallLogLoad(
    private val context: Context,
    private val phoneNumbers: List<String>,
    private val contactCallLogs: MutableState<List<CallLogEntry>>
) {
    suspend fun run() {
        contactCallLogs.value = queryCallLogsForNumbers(context, phoneNumbers)
    }
}
