package com.ralrevo.plus.ui.screens

import android.content.Context
import android.provider.CallLog
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.viewmodel.ContactViewModel

// 读取通话记录
suspend fun loadCallLogs(
    context: Context,
    viewModel: ContactViewModel,
    callLogs: MutableState<List<Triple<String, Int, String?>>>,
    showCallLogDialog: MutableState<Boolean>
) {
    try {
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
            val recentCalls = mutableSetOf<String>()
            var count = 0
            // count counts every row read, including skipped empty or repeated numbers, so at most
            // 100 rows are scanned and fewer entries may result.
            while (cursor.moveToNext() && count < 100) {
                count++
                val number = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER))
                val type = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE))
                // Duplicates are matched on the raw number. Rows are newest first, so each kept
                // entry is that number's latest call.
                if (!number.isNullOrEmpty() && !recentCalls.contains(number)) {
                    // 去除电话号码中的空格和连字符
                    val cleanNumber = number.replace(" ", "").replace("-", "")
                    // 通过电话号码查询联系人姓名
                    val contact = viewModel.findContactByPhone(cleanNumber)
                    // The original number is kept for display; only the lookup uses the cleaned
                    // form.
                    logs.add(Triple(number, type, contact?.name))
                    recentCalls.add(number)
                }
            }
            callLogs.value = logs
            // Reached only when the query returns a cursor; a null cursor shows neither dialog nor
            // toast.
            showCallLogDialog.value = true
        }
    } catch (e: Exception) {
        // Covers any failure, such as a missing call-log permission.
        Toast.makeText(context, "读取通话记录失败: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
