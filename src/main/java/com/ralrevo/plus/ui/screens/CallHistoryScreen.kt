/*
 * Keeps all screen state in remembered values and drives it from two entry points. On first
 * composition, LaunchedEffect either loads the logs, when permission is already granted, or asks
 * for it. The permission callback then loads the logs, or ends loading if the permission is
 * refused. The body shows one of four views, checked in order: spinner, permission prompt, empty
 * text, list. Every row receives the selected* states and showLongPressMenu, and the dialog after
 * the Scaffold reads them. The dial pad is a separate dialog that hands its number to makeCall.
 */
package com.ralrevo.plus.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ralrevo.plus.ui.components.AppBottomNavBar
import com.ralrevo.plus.ui.components.AppTab
import com.ralrevo.plus.utils.NotebookPrefs
import kotlinx.coroutines.launch

/**
 * 通话记录页：按时间倒序列出系统通话记录；点击回拨，长按可把号码添加为联系人或打开已保存的联系人；
 * 右下角按钮打开拨号盘。没有通话记录权限时先请求权限。
 */
@Composable
fun CallHistoryScreen(
    onAddContact: (String) -> Unit,
    onContactClick: (Int) -> Unit,
    onNavigateToTab: (AppTab) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val callLogs = remember { mutableStateOf<List<CallLogEntry>>(emptyList()) }
    // Starts true, so the spinner shows before the first load. The refusal branch of the launcher
    // sets it to false.
    val isLoading = remember { mutableStateOf(true) }
    // Checked once, on first composition. After that only the launcher callback updates it, so a
    // grant made later in system settings is not seen until this state is recreated.
    val callLogPermissionGranted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
    }
    // Passed to every row and read by the long-press dialog below. A null contact id selects the
    // add-contact action.
    val selectedNumber = remember { mutableStateOf<String?>(null) }
    val selectedName = remember { mutableStateOf<String?>(null) }
    val selectedContactId = remember { mutableStateOf<Int?>(null) }
    val showLongPressMenu = remember { mutableStateOf(false) }
    val showDialPad = remember { mutableStateOf(false) }

    // 通话记录权限请求器：授权后读取通话记录
    val callLogPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        callLogPermissionGranted.value = isGranted
        // Loading runs in the composable's scope, so it is cancelled if the screen leaves
        // composition.
        if (isGranted) {
            scope.launch { loadCallLogsOnPermission(context, callLogs, isLoading) }
        } else {
            // With loading cleared, the when below falls through to the permission prompt.
            isLoading.value = false
        }
    }
    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (callLogPermissionGranted.value) {
            loadCallLogsOnPermission(context, callLogs, isLoading)
        } else {
            callLogPermissionLauncher.launch(Manifest.permission.READ_CALL_LOG)
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("通话记录") }) },
        bottomBar = {
            AppBottomNavBar(
                selected = AppTab.Calls,
                onTabSelected = onNavigateToTab,
                showNotes = NotebookPrefs.isNotebookEnabled(context)
            )
        },
        floatingActionButton = { CallHistoryFab(showDialPad) }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Order matters here. While the system permission dialog is open, isLoading is still
            // true, so the spinner shows rather than the prompt.
            when {
                isLoading.value -> CircularProgressIndicator()
                !callLogPermissionGranted.value -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("需要通话记录权限才能查看通话记录")
                    Button(
                        onClick = { callLogPermissionLauncher.launch(Manifest.permission.READ_CALL_LOG) },
                        modifier = Modifier.padding(top = 12.dp)
                    ) { Text("授予权限") }
                }
                callLogs.value.isEmpty() -> Text("暂无通话记录")
                else -> {
                    // Read once into items, so count, key and contentType all see the same list
                    // during this composition.
                    val items = callLogs.value
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // The key lambda joins number and date, so "555" and 1000 give "555_1000".
                        // Compose requires item keys to be unique within the list.
                        items(
                            count = items.size,
                            key = CallLogKeyAt({ "${it.number}_${it.date}" }, items),
                            contentType = CallLogContentTypeAt(CallLogNoContentType, items)
                        ) { index ->
                            CallLogItemContent(items, context, selectedNumber, selectedName, selectedContactId, showLongPressMenu)(this, index)
                        }
                    }
                }
            }
        }
    }

    // 长按菜单：已保存的联系人打开详情，否则添加为新联系人
    if (showLongPressMenu.value) {
        // Falls back to an empty string, so the dialog still renders if no number was set.
        val number = selectedNumber.value ?: ""
        val contactId = selectedContactId.value
        // The title shows the name unless it is null or blank, and the number otherwise.
        AlertDialog(
            onDismissRequest = { showLongPressMenu.value = false },
            title = { Text(selectedName.value?.takeIf { it.isNotBlank() } ?: number) },
            text = { Text(number) },
            confirmButton = {
                TextButton(onClick = {
                    showLongPressMenu.value = false
                    if (contactId != null) onContactClick(contactId) else onAddContact(number)
                }) {
                    Text(if (contactId != null) "查看联系人" else "添加为联系人")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLongPressMenu.value = false }) { Text("取消") }
            }
        )
    }

    // The dialog is composed only while the flag is set. Closing it drops its state.
    if (showDialPad.value) {
        DialPadDialog(showDialPad) { number -> makeCall(context, number) }
    }
}

/** 拨号盘：输入号码后拨打。 */
@Composable
private fun DialPadDialog(showDialPad: MutableState<Boolean>, onCall: (String) -> Unit) {
    // Remembered inside the dialog, so each time the dial pad opens it starts with an empty
    // number.
    val number = remember { mutableStateOf("") }
    // The call button is disabled while the number is empty, so onCall never receives an empty
    // string. The dialog is closed before the call is made.
    AlertDialog(
        onDismissRequest = { showDialPad.value = false },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(number.value, fontSize = 24.sp, modifier = Modifier.weight(1f))
                // dropLast(1) on an empty string gives an empty string, so backspace on an empty
                // pad changes nothing.
                IconButton(onClick = { number.value = number.value.dropLast(1) }) {
                    Icon(Icons.Default.Backspace, contentDescription = "删除")
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Four strings of three keys form the keypad. Each string is iterated by
                // character, and each Char is appended as text: "12" plus '3' gives "123".
                listOf("123", "456", "789", "*0#").forEach { keys ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        keys.forEach { key ->
                            TextButton(onClick = { number.value += key }) { Text(key.toString(), fontSize = 24.sp) }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    showDialPad.value = false
                    onCall(number.value)
                },
                enabled = number.value.isNotEmpty()
            ) { Text("拨打") }
        },
        dismissButton = {
            TextButton(onClick = { showDialPad.value = false }) { Text("取消") }
        }
    )
}
