/*
 * Builds the "通话记录" entry for a contact's detail card and the dialog that lists that contact's
 * call logs, joined only through caller-owned MutableState values. contactCallLogsSection wraps
 * CallLogRowContent in a RowScope lambda so the caller can place it in a header row. A click
 * either starts the READ_CALL_LOG permission request or, once permission is granted, queries logs
 * for the given numbers, writes them to contactCallLogs and sets showContactCallLogs.
 * ContactCallLogsDialog reads those same two states, lists the entries, dials the tapped number
 * and clears showContactCallLogs on close or dismiss.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The remember keys cover only the plain arguments; the MutableState parameters are read through
 * .value when the click fires, so the cached lambda still sees current permission and list values
 * without being rebuilt.
 */
@Composable
private fun RowScope.CallLogRowContent(
    callLogPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    context: Context,
    phoneNumbers: List<String>,
    callLogPermissionGranted: MutableState<Boolean>,
    callLogPermissionRequested: MutableState<Boolean>,
    contactCallLogs: MutableState<List<CallLogEntry>>,
    showContactCallLogs: MutableState<Boolean>,
    callRecordColor: Color,
) {
    // Without the call log permission, request it first; otherwise load and show this contact's call logs
    val onClick: () -> Unit = remember(callLogPermissionLauncher, scope, context, phoneNumbers) {
        {
            // The requested flag is set before the system request is launched, and this branch
            // loads nothing, so no logs appear from this click.
            if (!callLogPermissionGranted.value) {
                callLogPermissionRequested.value = true
                callLogPermissionLauncher.launch(android.Manifest.permission.READ_CALL_LOG)
            } else {
                // The query suspends inside the caller's scope, and the list is written before the
                // show flag, so the dialog is first drawn with the new entries rather than the
                // previous list.
                scope.launch {
                    val logs = queryCallLogsForNumbers(context, phoneNumbers)
                    contactCallLogs.value = logs
                    showContactCallLogs.value = true
                }
            }
        }
    }
    // The click handler is on the whole Row, so both the icon and the label act as one target.
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Phone,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = callRecordColor
        )
        Text(
            text = "通话记录",
            color = callRecordColor,
            fontSize = 13.sp
        )
    }
}

/** 联系人详情「基本信息」卡片标题行中的「通话记录」入口。 */
internal fun contactCallLogsSection(
    callLogPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    context: Context,
    phoneNumbers: List<String>,
    callLogPermissionGranted: MutableState<Boolean>,
    callLogPermissionRequested: MutableState<Boolean>,
    contactCallLogs: MutableState<List<CallLogEntry>>,
    showContactCallLogs: MutableState<Boolean>,
    callRecordColor: Color,
): @Composable RowScope.() -> Unit = {
    CallLogRowContent(
        callLogPermissionLauncher,
        scope,
        context,
        phoneNumbers,
        callLogPermissionGranted,
        callLogPermissionRequested,
        contactCallLogs,
        showContactCallLogs,
        callRecordColor
    )
}

/** 联系人的通话记录列表（点击「通话记录」后显示）；点击一条回拨。 */
@Composable
internal fun ContactCallLogsDialog(showContactCallLogs: MutableState<Boolean>, contactCallLogs: MutableState<List<CallLogEntry>>) {
    // The context is captured here so each item's tap can pass it to makeCall.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { showContactCallLogs.value = false },
        title = { Text("通话记录") },
        text = {
            if (contactCallLogs.value.isEmpty()) {
                // An empty result still opens the dialog, and this placeholder is shown instead of
                // a list.
                Text("暂无通话记录")
            } else {
                // The 400.dp height cap keeps a long history scrolling inside the dialog rather
                // than stretching it.
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    // Each entry dials its own number on tap, while long click is given an empty
                    // handler and does nothing.
                    items(contactCallLogs.value) { entry ->
                        CallLogItem(entry, onClick = { makeCall(context, entry.number) }, onLongClick = {})
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { showContactCallLogs.value = false }) { Text("关闭") }
        }
    )
}
