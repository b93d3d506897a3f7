/*
 * On each entry into RESUMED, checks READ_CALL_LOG and either requests it, at most once while the
 * requested flag stays set, or marks it granted and reloads the contact's call entries.
 */
package com.ralrevo.plus.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

/**
 * 每次进入 RESUMED 状态时检查通话记录权限：未授权则请求一次，已授权则加载该联系人的通话记录。
 */
internal class ContactDetailScreenRepeatOnLifecycle(
    private val owner: LifecycleOwner,
    private val context: Context,
    private val phoneNumbers: List<String>,
    private val callLogPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val callLogPermissionGranted: MutableState<Boolean>,
    private val contactCallLogs: MutableState<List<CallLogEntry>>,
    private val callLogPermissionRequested: MutableState<Boolean>
) {
    suspend fun run() {
        // Suspends until the owner is destroyed, restarting the block on each resume so permission
        // changes made elsewhere are noticed.
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                // The flag persists across resumes, so a denial is not re-prompted every time.
                if (!callLogPermissionRequested.value) {
                    callLogPermissionRequested.value = true
                    callLogPermissionLauncher.launch(Manifest.permission.READ_CALL_LOG)
                }
            } else {
                callLogPermissionGranted.value = true
                // Re-queried on each resume, keeping the list current.
                contactCallLogs.value = queryCallLogsForNumbers(context, phoneNumbers)
            }
        }
    }
}
