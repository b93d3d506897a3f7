package com.ralrevo.plus.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.ralrevo.plus.utils.AutoBackupManager
import com.ralrevo.plus.utils.OverlayUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top-level helpers of the settings screen: state readers and writers for the
// screen's flags, values and URIs, plus the handlers for call permission requests,
// the backup location, the backup zip picker and the overlay permission dialog.

// 读取 / 写入 overlayEnabled
private var MutableState<Boolean>.overlayEnabled: Boolean
    get() = value
    set(v) { value = v }

// 读取 / 写入 hasCallPermissions
private var MutableState<Boolean>.hasCallPermissions: Boolean
    get() = value
    set(v) { value = v }

// 读取 / 写入 hasOverlayPermission
private var MutableState<Boolean>.hasOverlayPermission: Boolean
    get() = value
    set(v) { value = v }

// 读取 / 写入 showNotificationGuideDialog
private var MutableState<Boolean>.showNotificationGuideDialog: Boolean
    get() = value
    set(v) { value = v }

// 读取 / 写入 isTimeoutHangupEnabled
private var MutableState<Boolean>.isTimeoutHangupEnabled: Boolean
    get() = value
    set(v) { value = v }

// 读取 / 写入 isTranscribeEnabled
private var MutableState<Boolean>.isTranscribeEnabled: Boolean
    get() = value
    set(v) { value = v }

// 读取 / 写入 currentThreshold
private var MutableState<Float>.currentThreshold: Float
    get() = value
    set(v) { value = v }

// 读取 / 写入 isUIAutoInteractionEnabled
private var MutableState<Boolean>.isUIAutoInteractionEnabled: Boolean
    get() = value
    set(v) { value = v }

// 读取 / 写入 isFirewallEnabled
private var MutableState<Boolean>.isFirewallEnabled: Boolean
    get() = value
    set(v) { value = v }

// 读取 / 写入 isShareReceiverEnabled
private var MutableState<Boolean>.isShareReceiverEnabled: Boolean
    get() = value
    set(v) { value = v }

// 读取 / 写入 isInCallUIEnabled
private var MutableState<Boolean>.isInCallUIEnabled: Boolean
    get() = value
    set(v) { value = v }

// 读取 / 写入 isOriPayHideEnabled
private var MutableState<Boolean>.isOriPayHideEnabled: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Float>.currentOverlayAlpha: Float
    get() = value
    set(v) { value = v }

// 读取 / 写入 showPermissionDialog
private var MutableState<Boolean>.showPermissionDialog: Boolean
    get() = value
    set(v) { value = v }

// 权限授予后是否启用来电显示
private var MutableState<Boolean>.pendingOverlayEnable: Boolean
    get() = value
    set(v) { value = v }

// 电话权限请求结果回调
private fun handleCallPermissionsResult(
    context: Context,
    hasOverlayPermission: MutableState<Boolean>,
    pendingOverlayEnable: MutableState<Boolean>,
    overlaySwitchEnabled: MutableState<Boolean>,
    showPermissionDialog: MutableState<Boolean>,
    results: Map<String, Boolean>
) {
    // all() on an empty map returns true, so an empty result set continues as if every permission
    // were granted. Any single denial turns the switch off and stores false.
    if (!results.all { it.value }) {
        overlaySwitchEnabled.overlayEnabled = false
        // The stored setting is written along with the switch state. Otherwise the feature could
        // stay on without the permission it needs.
        OverlayUtils.setOverlayEnabled(context, false)
        Toast.makeText(
            context, "需要电话权限才能使用来电显示功能",
            Toast.LENGTH_LONG
        ).show()
        return
    }

    if (hasOverlayPermission.hasOverlayPermission) {
        // This uses the pending flag instead of a literal true. Both callers that can lead here
        // set it to true before this point.
        overlaySwitchEnabled.overlayEnabled = pendingOverlayEnable.pendingOverlayEnable
        OverlayUtils.setOverlayEnabled(context, pendingOverlayEnable.pendingOverlayEnable)
        Toast.makeText(context, "来电显示已启用", Toast.LENGTH_SHORT).show()
    } else {
        // Phone permissions are granted but overlay permission is missing. pendingOverlayEnable
        // stays as it was, so the overlay dialog flow can still finish enabling.
        showPermissionDialog.showPermissionDialog = true
    }
}

// 检查并请求电话权限
private fun checkAndRequestCallPermissions(
    context: Context,
    callPermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    overlaySwitchEnabled: MutableState<Boolean>,
    pendingOverlayEnable: MutableState<Boolean>,
    hasOverlayPermission: MutableState<Boolean>,
    showPermissionDialog: MutableState<Boolean>,
    enabled: Boolean
) {
    // 关闭开关时直接禁用来电显示
    if (!enabled) {
        // Turning the switch off skips all permission checks. The UI state and the stored setting
        // are both cleared so they stay in sync.
        overlaySwitchEnabled.overlayEnabled = false
        OverlayUtils.setOverlayEnabled(context, false)
        return
    }

    val requiredPermissions = mutableListOf<String>()
    // Only permissions not yet granted are requested, so the result map passed to
    // handleCallPermissionsResult covers just these.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        requiredPermissions.add(Manifest.permission.READ_PHONE_STATE)
    }
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
        requiredPermissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS)
    }

    if (requiredPermissions.isNotEmpty()) {
        // This must be set before launch(). The result callback reads it to decide what to enable.
        pendingOverlayEnable.pendingOverlayEnable = true
        callPermissionsLauncher.launch(requiredPermissions.toTypedArray())
    } else if (!hasOverlayPermission.hasOverlayPermission) {
        // Phone permissions are already held, so only the overlay permission dialog is needed. The
        // pending flag marks that the switch should turn on once it is granted.
        pendingOverlayEnable.pendingOverlayEnable = true
        showPermissionDialog.showPermissionDialog = true
    } else {
        // Every required permission is present, so the switch and the stored setting are enabled
        // directly without a dialog.
        overlaySwitchEnabled.overlayEnabled = true
        OverlayUtils.setOverlayEnabled(context, true)
        Toast.makeText(context, "来电显示已启用", Toast.LENGTH_SHORT).show()
    }
}

private var MutableState<Boolean>.showFullDialog: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<AutoBackupManager.BackupType>.currentBackupType: AutoBackupManager.BackupType
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.isTaskerEnabled: Boolean
    get() = value
    set(v) { value = v }

/**
 * MutableIntState uses intValue, which avoids boxing the Int. The same holds for the other Int and
 * Long accessors below.
 */
private var MutableIntState.currentIndex: Int
    get() = intValue
    set(v) { intValue = v }

private var MutableIntState.currentTopBarIndex: Int
    get() = intValue
    set(v) { intValue = v }

private var MutableIntState.currentOverlayVisibility: Int
    get() = intValue
    set(v) { intValue = v }

private var MutableIntState.currentTimeout: Int
    get() = intValue
    set(v) { intValue = v }

private var MutableState<Boolean>.showClearDirDialog: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.shouldStartRestore: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Uri?>.restoreFilePickerUri: Uri?
    get() = value
    set(v) { value = v }

private var MutableState<String>.restoreResultMessage: String
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.showRestoreConfirmDialog: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Int>.dirVersion: Int
    get() = value
    set(v) { value = v }

// 读取 dirVersion 使备份目录变化后重新计算
private fun MutableState<Int>.getBackupLocationText(context: Context): String {
    // Reading the state value records a snapshot read, so raising dirVersion makes a composition
    // that calls this re-run and query AutoBackupManager again. The result of the read is unused
    // on purpose.
    dirVersion
    return AutoBackupManager.getCurrentBackupLocation(context)
}

private fun MutableState<Int>.getHasBackupDirUri(context: Context): Boolean {
    // Same snapshot read as above; without it a changed backup directory would leave this value
    // stale.
    dirVersion
    return AutoBackupManager.hasBackupDirUri(context)
}

private fun MutableState<Int>.getIsSafDirWritable(context: Context): Boolean {
    // Same snapshot read as above; writability is re-checked whenever dirVersion changes.
    dirVersion
    return AutoBackupManager.isSAFDirWritable(context)
}

private var MutableState<Boolean>.showDirPicker: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String>.selectedUriString: String
    get() = value
    set(v) { value = v }

private var MutableState<Uri?>.selectedRestoreUri: Uri?
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.showDeleteDialog: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.isRestoring: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String>.deleteConfirmText: String
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.showRestoreResult: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Int>.restoreProgress: Int
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.isExporting: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String>.restoreFileName: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.exportResultMessage: String
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.needRestartAfterRestore: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.showExportResult: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.exportZip: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String>.importFileName: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.importResultMessage: String
    get() = value
    set(v) { value = v }

private var MutableState<String>.importErrorMessage: String
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.isImporting: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.showImportResult: Boolean
    get() = value
    set(v) { value = v }

private var MutableIntState.remainingSeconds: Int
    get() = intValue
    set(v) { intValue = v }

private var MutableLongState.remainingBytes: Long
    get() = longValue
    set(v) { longValue = v }

private var MutableLongState.totalBytes: Long
    get() = longValue
    set(v) { longValue = v }

private var MutableState<String>.currentAppName: String
    get() = value
    set(v) { value = v }

private fun onBackupZipPicked(
    scope: CoroutineScope,
    context: Context,
    isLoading: MutableState<Boolean>,
    showResult: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    isSuccess: MutableState<Boolean>,
    uri: Uri?
) {
    // A null uri starts no task, and loading, result and message states stay unchanged.
    if (uri != null) {
        scope.launch {
            backupZipTask(context, uri, isLoading, showResult, resultMessage, isSuccess)
        }
    }
}

private fun onDismissed(
    context: Context,
    showPermissionDialog: MutableState<Boolean>,
    overlaySwitchEnabled: MutableState<Boolean>
) {
    // Dismissing the overlay permission dialog also turns the feature off and stores false. This
    // keeps the switch from staying on without overlay permission. pendingOverlayEnable is not
    // reset here.
    showPermissionDialog.showPermissionDialog = false
    overlaySwitchEnabled.overlayEnabled = false
    OverlayUtils.setOverlayEnabled(context, false)
}
