/*
 * Reads the system call log through the content resolver, newest first, in two shapes. The first
 * loadCallLogs reads at most 100 rows and keeps the newest call for each number. It adds a contact
 * name from the view model and writes the list into Compose state before opening the dialog.
 * queryCallLogEntries turns every matching row into a CallLogEntry and is shared by the
 * callback-based loadCallLogs and queryCallLogsForNumbers. The callback version hands over the raw
 * entries first, then a second list with names and contact ids taken from the repository.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.provider.CallLog
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 读取通话记录
suspend fun loadCallLogs(
    context: Context,
    viewModel: ContactViewModel,
    callLogs: MutableState<List<Triple<String, Int, String?>>>,
    showCallLogDialog: MutableState<Boolean>
) {
    // Any exception from the query or the cursor reads ends up as a long toast with its message,
    // and neither state value is changed.
    try {
        // If the resolver returns a null cursor, nothing is assigned and the dialog stays closed.
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(  // 指定需要查询的字段
                CallLog.Calls.NUMBER,        // 电话号码
                CallLog.Calls.TYPE,         // 通话类型（呼入/未接/呼出）
                CallLog.Calls.DATE          // 通话时间
            ),
            null,  // 不使用 selection 参数
            null,  // 不使用 selectionArgs 参数
            "${CallLog.Calls.DATE} DESC"  // 按通话时间倒序排列
        )?.use { cursor ->
            val logs = mutableListOf<Triple<String, Int, String?>>()
            // Holds the raw numbers already added, so only the newest call per number survives;
            // the check uses the unformatted string, so "123 456" and "123456" both appear.
            val recentCalls = mutableSetOf<String>()
            var count = 0
            // count tracks rows read, not entries kept, so 100 rows with repeated numbers yield
            // fewer than 100 entries.
            while (cursor.moveToNext() && count < 100) {
                count++
                val number = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER))
                val type = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE))
                // Null or empty numbers are skipped; the contact lookup uses the cleaned number,
                // while the triple keeps the raw one for display.
                if (!number.isNullOrEmpty() && !recentCalls.contains(number)) {
                    // 去除电话号码中的空格和连字符
                    val cleanNumber = number.replace(" ", "").replace("-", "")
                    // 通过电话号码查询联系人姓名
                    val contact = viewModel.findContactByPhone(cleanNumber)
                    logs.add(Triple(number, type, contact?.name))
                    recentCalls.add(number)
                }
            }
            // The list is set before the flag so the dialog opens with the complete list.
            callLogs.value = logs
            showCallLogDialog.value = true
        }
    } catch (e: Exception) {
        Toast.makeText(context, "读取通话记录失败: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

// 读取系统通话记录（按时间倒序）
internal fun queryCallLogEntries(context: Context, selection: String?, selectionArgs: Array<String>?): List<CallLogEntry> {
    val entries = mutableListOf<CallLogEntry>()
    // Unlike the first loader, this reads every matching row with no limit or de-duplication; a
    // null cursor gives an empty list, and exceptions reach the caller.
    context.contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        arrayOf(
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.DATE,
            CallLog.Calls.TYPE,
            CallLog.Calls.DURATION
        ),
        selection,
        selectionArgs,
        "${CallLog.Calls.DATE} DESC"
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            entries.add(
                CallLogEntry(
                    number = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)) ?: "",
                    name = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME)),
                    date = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)),
                    type = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)),
                    duration = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION))
                )
            )
        }
    }
    return entries
}

// 读取通话记录：先交付系统记录，再交付匹配本地联系人（姓名、联系人ID）后的记录
suspend fun loadCallLogs(context: Context, callback: (List<CallLogEntry>) -> Unit) {
    // The uncached system list is handed to the callback before any contact lookup, so the caller
    // can show it at once.
    val callLogs = withContext(Dispatchers.IO) { queryCallLogEntries(context, null, null) }
    deliverCallLogs(callback, callLogs)
    val updatedLogs = withContext(Dispatchers.IO) {
        val repository = ServiceLocator.getContactRepository(context)
        // Caches lookups by cleaned number; getOrPut treats a stored null as absent, so only
        // numbers that matched a contact are served from the cache.
        val contacts = mutableMapOf<String, Contact?>()
        callLogs.map { entry ->
            // 去除电话号码中的空格和连字符；空号码（未知/隐藏号码）不查询
            val cleanNumber = entry.number.replace(" ", "").replace("-", "")
            val contact = if (cleanNumber.isEmpty()) null else contacts.getOrPut(cleanNumber) { repository.findContactByPhone(cleanNumber) }
            // A matched contact replaces the cached system name and adds its id; unmatched entries
            // keep the system name.
            if (contact != null) entry.copy(name = contact.name, contactId = contact.id) else entry
        }
    }
    // The callback receives a second, enriched list that mirrors the first entry for entry.
    deliverUpdatedCallLogs(callback, updatedLogs)
}

// 查询指定号码（联系人的各个号码）的通话记录
suspend fun queryCallLogsForNumbers(context: Context, phoneNumbers: List<String>): List<CallLogEntry> {
    // Each number is tried as given and with spaces and hyphens removed, so "123-456" yields
    // "123-456" and "123456"; blanks and duplicates are dropped.
    val numbers = phoneNumbers.flatMap { listOf(it, it.replace(" ", "").replace("-", "")) }.filter { it.isNotEmpty() }.distinct()
    // Returning early avoids building an empty "IN ()" selection.
    if (numbers.isEmpty()) return emptyList()
    return withContext(Dispatchers.IO) {
        // One "?" placeholder per number, bound through selectionArgs, so matching is exact string
        // equality on the stored number.
        queryCallLogEntries(context, "${CallLog.Calls.NUMBER} IN (${numbers.joinToString(",") { "?" }})", numbers.toTypedArray())
    }
}
