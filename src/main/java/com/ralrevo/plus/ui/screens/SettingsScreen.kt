/*
 * Builds the settings screen in Compose, plus the helpers it calls. Stored preferences are read
 * once into remembered state, shown in cards and written back to their prefs object as soon as a
 * control changes. The caller-display switch is handled in steps: checkAndRequestCallPermissions,
 * then the permission callback handleCallPermissionsResult, the overlay permission dialog and an
 * ON_RESUME lifecycle observer. All of these share pendingOverlayEnable, which records that the
 * user asked to turn the feature on. The app update runs from beginUpdateDownload into
 * pollUpdateDownload, which loops in a coroutine until the download ends, then checks the APK and
 * starts the installer; cancelUpdateDownload resets the same state. The backup and update cards
 * and their dialogs come from separate section types, while this screen owns the state they
 * change.
 */
package com.ralrevo.plus.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ralrevo.plus.CreatePermissionGuideDialog
import com.ralrevo.plus.ui.components.AppBottomNavBar
import com.ralrevo.plus.ui.components.AppTab
import com.ralrevo.plus.utils.AppUpdateManager
import com.ralrevo.plus.utils.AutoBackupManager
import com.ralrevo.plus.utils.FollowUpDisplayPrefs
import com.ralrevo.plus.utils.FontScalePrefs
import com.ralrevo.plus.utils.NotebookPrefs
import com.ralrevo.plus.utils.OverlayUtils
import com.ralrevo.plus.utils.ReminderPrefs
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

/**
 * The alpha is a Float state kept between 0.3 and 1.0 by the screen's drag handler and progress
 * bar mapping. Like the other named accessors here, it only aliases value, so any
 * MutableState<Float> could use it.
 */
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
    // If any requested permission was denied, the feature is turned off in both the UI and
    // storage, and the pending request is dropped. An empty result map passes this check, because
    // all on an empty map is true.
    if (!results.all { it.value }) {
        // Forcing the switch off here keeps it from showing on while phone permissions are
        // missing.
        overlaySwitchEnabled.overlayEnabled = false
        pendingOverlayEnable.pendingOverlayEnable = false
        OverlayUtils.setOverlayEnabled(context, false)
        Toast.makeText(
            context, "需要电话权限才能使用来电显示功能",
            Toast.LENGTH_LONG
        ).show()
        // Returning early means the overlay permission is never asked for once phone permissions
        // are refused.
        return
    }

    // With phone permissions granted, the only other need is the overlay permission read at
    // composition or on the last resume.
    if (hasOverlayPermission.hasOverlayPermission) {
        // The pending flag was set to true before the launcher ran, so this normally turns the
        // feature on. Copying the flag instead of writing true keeps a cancelled request from
        // turning the feature on.
        overlaySwitchEnabled.overlayEnabled = pendingOverlayEnable.pendingOverlayEnable
        OverlayUtils.setOverlayEnabled(context, pendingOverlayEnable.pendingOverlayEnable)
        // Clearing the flag after use stops the ON_RESUME observer from applying the same request
        // a second time.
        pendingOverlayEnable.pendingOverlayEnable = false
        // The success toast is shown only on this branch, after both permission checks pass.
        Toast.makeText(context, "来电显示已启用", Toast.LENGTH_SHORT).show()
    } else {
        // The pending flag is left set on purpose. After the user grants overlay permission in
        // system settings, the ON_RESUME observer in SettingsScreen sees the flag and finishes
        // turning the feature on.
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
        // Turning the switch off needs no permission, so it is applied and stored right away.
        overlaySwitchEnabled.overlayEnabled = false
        // Clearing the pending flag here keeps an earlier, unfinished enable request from being
        // completed later by the resume observer.
        pendingOverlayEnable.pendingOverlayEnable = false
        OverlayUtils.setOverlayEnabled(context, false)
        // Returning here skips all the permission checks below.
        return
    }

    // Only permissions not yet granted are collected, so the system dialog asks just for what is
    // missing. For example, if READ_PHONE_STATE is already granted, only PROCESS_OUTGOING_CALLS is
    // requested.
    val requiredPermissions = mutableListOf<String>()
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        requiredPermissions.add(Manifest.permission.READ_PHONE_STATE)
    }
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
        requiredPermissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS)
    }

    // The checks run in a fixed order: phone permissions first, then overlay permission, and the
    // switch turns on only when both are in place.
    if (requiredPermissions.isNotEmpty()) {
        // The flag must be set before launching, because handleCallPermissionsResult copies it
        // into the switch state when the result arrives.
        pendingOverlayEnable.pendingOverlayEnable = true
        // The launcher's result goes to handleCallPermissionsResult, which continues with the
        // overlay check.
        callPermissionsLauncher.launch(requiredPermissions.toTypedArray())
    } else if (!hasOverlayPermission.hasOverlayPermission) {
        // Setting the flag lets the ON_RESUME observer finish the enable after the user returns
        // from the overlay settings page.
        pendingOverlayEnable.pendingOverlayEnable = true
        showPermissionDialog.showPermissionDialog = true
    } else {
        // Both permissions are already present, so the switch state and the stored setting are set
        // together.
        overlaySwitchEnabled.overlayEnabled = true
        OverlayUtils.setOverlayEnabled(context, true)
        Toast.makeText(context, "来电显示已启用", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Like the accessors above, each of the following only reads or writes the state's value under a
 * readable name. The receiver type is what matters, so any state of that type can use any of these
 * names.
 */
private var MutableState<Boolean>.showFullDialog: Boolean
    get() = value
    set(v) { value = v }

/**
 * Holds one AutoBackupManager.BackupType value; this accessor adds no checks.
 */
private var MutableState<AutoBackupManager.BackupType>.currentBackupType: AutoBackupManager.BackupType
    get() = value
    set(v) { value = v }

/**
 * The same plain value alias, here on a Boolean state.
 */
private var MutableState<Boolean>.isTaskerEnabled: Boolean
    get() = value
    set(v) { value = v }

/**
 * The MutableIntState accessors use intValue, the primitive getter and setter, which avoids boxing
 * the Int.
 */
private var MutableIntState.currentIndex: Int
    get() = intValue
    set(v) { intValue = v }

/**
 * A primitive int alias with no range check of its own.
 */
private var MutableIntState.currentTopBarIndex: Int
    get() = intValue
    set(v) { intValue = v }

/**
 * Also a plain intValue alias; callers decide what the numbers mean.
 */
private var MutableIntState.currentOverlayVisibility: Int
    get() = intValue
    set(v) { intValue = v }

/**
 * This accessor applies no limits or units to the timeout; it passes the raw int through.
 */
private var MutableIntState.currentTimeout: Int
    get() = intValue
    set(v) { intValue = v }

/**
 * A Boolean flag accessor, read and written through value.
 */
private var MutableState<Boolean>.showClearDirDialog: Boolean
    get() = value
    set(v) { value = v }

/**
 * A Boolean accessor through value, like the ones above.
 */
private var MutableState<Boolean>.shouldStartRestore: Boolean
    get() = value
    set(v) { value = v }

/**
 * This accessor keeps null as is, so a state with no picked file reads as null.
 */
private var MutableState<Uri?>.restoreFilePickerUri: Uri?
    get() = value
    set(v) { value = v }

/**
 * This String accessor does no trimming or formatting.
 */
private var MutableState<String>.restoreResultMessage: String
    get() = value
    set(v) { value = v }

/**
 * A Boolean accessor for a dialog flag on a MutableState<Boolean>.
 */
private var MutableState<Boolean>.showRestoreConfirmDialog: Boolean
    get() = value
    set(v) { value = v }

/**
 * SettingsScreen increments dirVersion by one each time a new backup folder is picked. The three
 * readers below depend on that counter.
 */
private var MutableState<Int>.dirVersion: Int
    get() = value
    set(v) { value = v }

// 读取 dirVersion 使备份目录变化后重新计算
private fun MutableState<Int>.getBackupLocationText(context: Context): String {
    dirVersion
    // The location text comes from AutoBackupManager each time the counter changes; it is not
    // cached here.
    return AutoBackupManager.getCurrentBackupLocation(context)
}

/**
 * Uses the same read-the-counter pattern, so after the folder picker raises dirVersion from 0 to
 * 1, the derived hasBackupDirUri state asks AutoBackupManager again.
 */
private fun MutableState<Int>.getHasBackupDirUri(context: Context): Boolean {
    // The bare read only registers dirVersion as a dependency of the derivedStateOf that calls
    // this; its value is not used.
    dirVersion
    return AutoBackupManager.hasBackupDirUri(context)
}

/**
 * Recomputed under the same counter, so a newly picked folder's writability is checked again
 * instead of keeping the old result.
 */
private fun MutableState<Int>.getIsSafDirWritable(context: Context): Boolean {
    dirVersion
    return AutoBackupManager.isSAFDirWritable(context)
}

/**
 * A plain Boolean alias for a picker flag.
 */
private var MutableState<Boolean>.showDirPicker: Boolean
    get() = value
    set(v) { value = v }

/**
 * Stores a URI as its string form; no parsing happens here.
 */
private var MutableState<String>.selectedUriString: String
    get() = value
    set(v) { value = v }

/**
 * Lets a nullable Uri state be written as null to mean no file is chosen.
 */
private var MutableState<Uri?>.selectedRestoreUri: Uri?
    get() = value
    set(v) { value = v }

/**
 * Dialog visibility flag, aliasing value.
 */
private var MutableState<Boolean>.showDeleteDialog: Boolean
    get() = value
    set(v) { value = v }

/**
 * Boolean alias, with no side effects on read or write.
 */
private var MutableState<Boolean>.isRestoring: Boolean
    get() = value
    set(v) { value = v }

/**
 * Text alias; any check against the typed confirmation happens wherever it is compared, not here.
 */
private var MutableState<String>.deleteConfirmText: String
    get() = value
    set(v) { value = v }

/**
 * Boolean alias for showing a restore result.
 */
private var MutableState<Boolean>.showRestoreResult: Boolean
    get() = value
    set(v) { value = v }

/**
 * Int alias on a boxed MutableState<Int>, unlike the MutableIntState accessors, which use
 * intValue.
 */
private var MutableState<Int>.restoreProgress: Int
    get() = value
    set(v) { value = v }

/**
 * Boolean alias for an export-running flag.
 */
private var MutableState<Boolean>.isExporting: Boolean
    get() = value
    set(v) { value = v }

/**
 * String alias for a file name.
 */
private var MutableState<String>.restoreFileName: String
    get() = value
    set(v) { value = v }

/**
 * String alias for an export message.
 */
private var MutableState<String>.exportResultMessage: String
    get() = value
    set(v) { value = v }

/**
 * Boolean alias for a restart-needed flag.
 */
private var MutableState<Boolean>.needRestartAfterRestore: Boolean
    get() = value
    set(v) { value = v }

/**
 * Boolean alias for showing an export result.
 */
private var MutableState<Boolean>.showExportResult: Boolean
    get() = value
    set(v) { value = v }

/**
 * Boolean alias; it does not decide the export format itself.
 */
private var MutableState<Boolean>.exportZip: Boolean
    get() = value
    set(v) { value = v }

/**
 * String alias for an import file name.
 */
private var MutableState<String>.importFileName: String
    get() = value
    set(v) { value = v }

/**
 * String alias for an import message.
 */
private var MutableState<String>.importResultMessage: String
    get() = value
    set(v) { value = v }

/**
 * String alias for an import error message.
 */
private var MutableState<String>.importErrorMessage: String
    get() = value
    set(v) { value = v }

/**
 * Boolean alias for an import-running flag.
 */
private var MutableState<Boolean>.isImporting: Boolean
    get() = value
    set(v) { value = v }

/**
 * Boolean alias for showing an import result.
 */
private var MutableState<Boolean>.showImportResult: Boolean
    get() = value
    set(v) { value = v }

/**
 * Primitive int alias through intValue.
 */
private var MutableIntState.remainingSeconds: Int
    get() = intValue
    set(v) { intValue = v }

/**
 * The byte counters use MutableLongState and longValue, so sizes above Int.MAX_VALUE (about 2 GB)
 * do not overflow.
 */
private var MutableLongState.remainingBytes: Long
    get() = longValue
    set(v) { longValue = v }

/**
 * Long alias through longValue, the same as remainingBytes.
 */
private var MutableLongState.totalBytes: Long
    get() = longValue
    set(v) { longValue = v }

/**
 * String alias for an app name.
 */
private var MutableState<String>.currentAppName: String
    get() = value
    set(v) { value = v }

/**
 * This is the result handler for the CreateDocument("application/zip") launcher. It receives the
 * location the user chose for the new backup file.
 */
private fun onBackupZipPicked(
    scope: CoroutineScope,
    context: Context,
    isLoading: MutableState<Boolean>,
    showResult: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    isSuccess: MutableState<Boolean>,
    uri: Uri?
) {
    // A null uri means the user closed the picker without choosing a location, so nothing is
    // started and no result is shown.
    if (uri != null) {
        // The backup runs in the screen's coroutine scope, so it is cancelled if the screen leaves
        // composition. The four state objects are passed on for backupZipTask to update.
        scope.launch {
            backupZipTask(context, uri, isLoading, showResult, resultMessage, isSuccess)
        }
    }
}

private fun onDismissed(
    context: Context,
    showPermissionDialog: MutableState<Boolean>,
    overlaySwitchEnabled: MutableState<Boolean>,
    pendingOverlayEnable: MutableState<Boolean>
) {
    // Dismissing the overlay permission dialog also turns the feature off and stores false. This
    // keeps the switch from staying on without overlay permission. pendingOverlayEnable is reset
    // too, so a later resume does not turn the feature back on.
    showPermissionDialog.showPermissionDialog = false
    // If this flag stayed set, returning from any other screen with overlay permission already
    // granted would turn the feature on without a request.
    pendingOverlayEnable.pendingOverlayEnable = false
    overlaySwitchEnabled.overlayEnabled = false
    // The stored setting is written as well as the UI state, so the service side sees the feature
    // as off too.
    OverlayUtils.setOverlayEnabled(context, false)
}

/**
 * Maps a day number to a one-character weekday label, with 0 for Sunday (日) up to 6 for Saturday
 * (六).
 */
fun getWeekDayText(dayOfWeek: Int): String {
    // The map is built again on every call; it is small, and the lookup is a single get.
    val dayOfWeekNames = mapOf(
        0 to "日", 1 to "一", 2 to "二", 3 to "三",
        4 to "四", 5 to "五", 6 to "六"
    )
    // Keys outside 0..6 fall back to Monday. For example, 7 or -1 both return "一".
    return dayOfWeekNames[dayOfWeek] ?: "一"
}

/**
 * 开始应用内更新下载。
 *
 * 1. 检查安装权限，没授权就跳系统授权页。
 * 2. 启动下载 APK。
 * 3. 轮询下载进度并刷新进度条，下载成功后自动调起系统安装器。
 */
private fun beginUpdateDownload(
    context: Context,
    installPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    downloadError: MutableState<String?>,
    downloadPercent: MutableIntState,
    downloadedBytes: MutableLongState,
    totalBytes: MutableLongState,
    updateInfoUrl: MutableState<String>,
    updateInfoFileName: MutableState<String>,
    coroutineScope: CoroutineScope,
    isUpdateDownloading: MutableState<Boolean>,
    showUpdateDialog: MutableState<Boolean>
) {
    // All progress and error state is cleared before anything else, so an earlier error or
    // percentage does not show during the new attempt, including when it only opens the permission
    // page.
    downloadError.value = null
    downloadPercent.intValue = 0
    downloadedBytes.longValue = 0L
    totalBytes.longValue = 0L

    // 先检查安装权限
    if (!AppUpdateManager.canInstallPackages(context)) {
        // 跳转到系统授权页
        try {
            // The launcher's callback is empty, so coming back from the settings page does not
            // start the download. The user has to press the update button again, and this check
            // then passes.
            installPermissionLauncher.launch(AppUpdateManager.createInstallPermissionIntent(context))
        } catch (e: Exception) {
            // Some devices may have no activity for this intent; the message is shown in the
            // update dialog through the downloadError state.
            downloadError.value = "无法打开安装权限设置：${e.message}"
        }
        // Returning here means no download starts until install permission is granted.
        return
    }

    // updateInfoFileName receives whatever the caller passes; SettingsScreen passes latestVersion
    // for it.
    try {
        // 启动真正下载
        AppUpdateManager.startDownload(context, updateInfoUrl.value, updateInfoFileName.value)
        // 开始轮询进度
        pollUpdateDownload(
            scope = coroutineScope,
            isDownloading = isUpdateDownloading,
            downloadError = downloadError,
            context = context,
            downloadPercent = downloadPercent,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            showUpdateDialog = showUpdateDialog
        )
    } catch (e: Exception) {
        // If startDownload throws, isDownloading is reset here; without this, a failure after
        // polling had set it to true would leave the progress bar and cancel button showing.
        isUpdateDownloading.value = false
        // The exception text is added to the message so the dialog shows the cause.
        downloadError.value = "启动下载失败：${e.message}"
    }
}

/**
 * 轮询下载进度（App 在前台时进度条实时刷新），下载成功后校验并启动安装。
 *
 * - 校验放在 IO 线程，避免读取大 APK 卡死主线程。
 * - 校验通过后直接调起安装；下载失败时清理文件，校验或安装失败时提示用户重试/手动安装。
 */
private fun pollUpdateDownload(
    scope: CoroutineScope,
    isDownloading: MutableState<Boolean>,
    downloadError: MutableState<String?>,
    context: Context,
    downloadPercent: MutableIntState,
    downloadedBytes: MutableLongState,
    totalBytes: MutableLongState,
    showUpdateDialog: MutableState<Boolean>
) {
    // The flag is set before the coroutine starts, so the dialog switches to progress mode on the
    // same frame as the click.
    isDownloading.value = true
    downloadError.value = null
    // 取消或重新下载后下载 ID 变了，这一轮轮询随之结束，不会重复安装
    val downloadId = AppUpdateManager.getCurrentDownloadId(context)
    // Each call starts its own coroutine. Repeated calls run side by side until each one's
    // captured download id no longer matches the current one.
    scope.launch {
        // If the scope is already cancelled, the coroutine exits before its first query.
        if (!isActive) return@launch
        // The loop only leaves through break on success, or through return@launch on failure,
        // cancellation or a changed download id.
        while (true) {
            // 进度查询在 IO 线程做（不会卡 UI）
            val prog = withContext(Dispatchers.IO) {
                // queryProgress may return null, for example before the download manager has a
                // record; the loop then just waits and asks again.
                AppUpdateManager.queryProgress(context)
            }
            // The UI fields change only when there is data, so the last known progress stays on
            // screen while queries return null.
            if (prog != null) {
                // percent, downloadedBytes and totalBytes are copied as given; the dialog divides
                // the percent by 100 for the bar.
                downloadPercent.intValue = prog.percent
                downloadedBytes.longValue = prog.downloadedBytes
                totalBytes.longValue = prog.totalBytes

                // Only success exits the loop to go on to checking and installing; every other
                // status keeps polling.
                if (prog.isSuccessful) break
                // On failure the partial APK files are removed in the background and the loop
                // ends, so a retry starts from nothing.
                if (prog.isFailed) {
                    isDownloading.value = false
                    // failReasonText turns the numeric reason into readable text for the dialog.
                    downloadError.value = "下载失败（${AppUpdateManager.failReasonText(prog.reason)}）"
                    // Cleanup runs on Dispatchers.IO because it deletes files.
                    withContext(Dispatchers.IO) { AppUpdateManager.cleanApkFiles(context) }
                    return@launch
                }
            }
            // Polls every 500 ms. For example, a 20-second download makes about 40 queries.
            delay(500)
            // Checking the id after each sleep lets a cancel or a new download end this older
            // loop, so it cannot go on to install a different APK.
            if (!isActive || AppUpdateManager.getCurrentDownloadId(context) != downloadId) return@launch
        }
        // 在 IO 线程校验安装包完整性、调起安装器（避免主线程读大文件卡死）
        val valid = withContext(Dispatchers.IO) {
            // The APK is checked before install; a failed check leaves the files in place and asks
            // the user to retry.
            AppUpdateManager.isApkValid(context)
        }
        // When the check fails, only the error state is set; the dialog stays open so the user can
        // press the update button again.
        if (!valid) {
            isDownloading.value = false
            downloadError.value = "安装包下载不完整或已损坏，请重试"
            return@launch
        }
        val started = withContext(Dispatchers.IO) {
            // installApk returns whether the system installer was started; its result decides
            // which branch below runs.
            AppUpdateManager.installApk(context)
        }
        // The download record is cleared whether or not the installer started, so the next poll or
        // update check does not see this finished download.
        withContext(Dispatchers.IO) { AppUpdateManager.clearDownload(context) }
        // On success the dialog is closed and progress reset. On failure the dialog stays open
        // with an error pointing to the download notification.
        if (started) {
            // 安装器已调起，进度不再需要，重置界面状态
            isDownloading.value = false
            downloadPercent.intValue = 0
            // Hiding the update dialog here happens even when updateForce is set, because the
            // install has been handed to the system.
            showUpdateDialog.value = false
        } else {
            // 安装器未能调起，提示用户手动点通知栏安装
            isDownloading.value = false
            downloadError.value = "无法调起安装，请点击通知栏的下载完成通知进行安装"
        }
    }
}

/**
 * 取消下载：停止任务并重置界面状态。
 */
private fun cancelUpdateDownload(
    scope: CoroutineScope,
    context: Context,
    isDownloading: MutableState<Boolean>,
    downloadPercent: MutableIntState,
    downloadedBytes: MutableLongState,
    totalBytes: MutableLongState,
    downloadError: MutableState<String?>
) {
    // 停止下载放到后台，避免主线程阻塞
    scope.launch(Dispatchers.IO) {
        // The cancel runs on Dispatchers.IO. The UI reset below does not wait for it, so the
        // dialog returns to its idle state at once.
        AppUpdateManager.cancelDownload(context)
    }
    // Resetting these values does not stop the polling coroutine itself; it stops only when the
    // scope is cancelled or the current download id differs from the one it captured.
    isDownloading.value = false
    downloadPercent.intValue = 0
    downloadedBytes.longValue = 0L
    totalBytes.longValue = 0L
    // Clearing the error means the dialog shows no error after a cancel.
    downloadError.value = null
}

/**
 * 设置页：管理入口、显示与提醒设置、来电显示、数据备份、关于与激活、应用更新。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    onManageCategoriesClick: () -> Unit,
    onDeduplicationClick: () -> Unit,
    onExportContactsClick: () -> Unit,
    onViewPermissionsClick: () -> Unit,
    onNavigateToTab: (AppTab) -> Unit,
    onSetTheme: (Float) -> Unit
) {
    // The context is used for all prefs reads and writes, launchers and toasts on this screen.
    val context = LocalContext.current
    // This scope belongs to the composition. Backup, activation and update coroutines launched in
    // it are cancelled when SettingsScreen leaves.
    val scope = rememberCoroutineScope()

    // 显示与提醒
    val fontScale = remember { mutableStateOf(FontScalePrefs.getScale(context)) }
    // Each value below is read from prefs only once, because remember has no key. A change made
    // elsewhere while this screen is showing is not reflected until the screen is composed again.
    val notebookEnabled = remember { mutableStateOf(NotebookPrefs.isNotebookEnabled(context)) }
    // Controlled by the "联系人列表显示最新跟进" switch row.
    val showLatestFollowUp = remember { mutableStateOf(FollowUpDisplayPrefs.isShowLatestFollowUpEnabled(context)) }
    // Times are kept as "HH:mm" strings; the time picker dialog parses and writes them in that
    // form.
    val followUpDefaultTime = remember { mutableStateOf(ReminderPrefs.getFollowUpDefaultTime(context)) }
    // The birthday reminder time uses the same format as the follow-up time.
    val birthdayDefaultTime = remember { mutableStateOf(ReminderPrefs.getBirthdayDefaultTime(context)) }
    // Days of advance notice, shown as "当天" when 0; the slider limits it to 0..30.
    val birthdayAdvanceDays = remember { mutableIntStateOf(ReminderPrefs.getBirthdayAdvanceDays(context)) }
    // Holds the state object currently being edited, not a copy of its value. The time dialog
    // writes straight into it and uses its identity to choose which pref to save; null means no
    // dialog.
    val editingTime = remember { mutableStateOf<MutableState<String>?>(null) }
    // Set by the notification warning entry and cleared by the guide dialog's dismiss.
    val showNotificationGuideDialog = remember { mutableStateOf(false) }

    // 来电显示
    val overlaySwitchEnabled = remember { mutableStateOf(OverlayUtils.isOverlayEnabled(context)) }
    // This value is refreshed on every ON_RESUME, because the user grants overlay permission in a
    // separate system screen.
    val hasOverlayPermission = remember { mutableStateOf(OverlayUtils.hasOverlayPermission(context)) }
    // True only while an enable request is waiting for a permission.
    val pendingOverlayEnable = remember { mutableStateOf(false) }
    val showPermissionDialog = remember { mutableStateOf(false) }
    // The alpha is read once here; detectOverlayDrag updates this state while dragging.
    val overlayAlpha = remember { mutableStateOf(OverlayUtils.getOverlayAlpha(context)) }
    // The launcher has to be registered during composition. Its callback passes the shared state
    // objects to handleCallPermissionsResult.
    val callPermissionsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        handleCallPermissionsResult(context, hasOverlayPermission, pendingOverlayEnable, overlaySwitchEnabled, showPermissionDialog, results)
    }
    // 从系统悬浮窗设置页返回时重新读取权限，授予后完成待启用的来电显示
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on lifecycleOwner, so the observer moves to a new owner if the owner
    // changes and is removed when the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        // The observer reacts only to ON_RESUME, which is how the screen learns about permission
        // changes made in system settings.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Permission is re-read on every resume, not only after asking, so a permission
                // revoked in settings also shows here.
                hasOverlayPermission.hasOverlayPermission = OverlayUtils.hasOverlayPermission(context)
                // Both conditions are required: permission without a pending request does not turn
                // the feature on, and a pending request without permission stays pending.
                if (hasOverlayPermission.hasOverlayPermission && pendingOverlayEnable.pendingOverlayEnable) {
                    pendingOverlayEnable.pendingOverlayEnable = false
                    overlaySwitchEnabled.overlayEnabled = true
                    OverlayUtils.setOverlayEnabled(context, true)
                }
            }
        }
        // addObserver also delivers the lifecycle events already reached, so if the screen is
        // already resumed the check runs right away.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops it from writing to state that is no longer shown.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // 数据备份与恢复（对话框由备份功能提供）
    val backupType = remember { mutableStateOf(AutoBackupManager.getBackupType(context)) }
    // The schedule values are read once; the backup section and dialogs change them through the
    // same state objects.
    val backupIntervalHours = remember { mutableIntStateOf(AutoBackupManager.getBackupIntervalHours(context)) }
    // Interval in days, passed along with the other schedule fields.
    val backupIntervalDays = remember { mutableIntStateOf(AutoBackupManager.getBackupIntervalDays(context)) }
    // Weekday number for weekly backups.
    val backupWeeklyDay = remember { mutableIntStateOf(AutoBackupManager.getBackupWeeklyDay(context)) }
    // Day of month for monthly backups.
    val backupMonthlyDay = remember { mutableIntStateOf(AutoBackupManager.getBackupMonthlyDay(context)) }
    // Whether automatic backup is on, as stored by AutoBackupManager.
    val isAutoBackupEnabled = remember { mutableStateOf(AutoBackupManager.isAutoBackupEnabled(context)) }
    // The flag is passed to both SettingsBackupSection and SettingsBackupDialogs, which share it.
    val showExactAlarmWarning = remember { mutableStateOf(false) }
    // Shared between the backup card, which opens the settings dialog, and SettingsBackupDialogs,
    // which shows it.
    val showBackupSettingsDialog = remember { mutableStateOf(false) }
    // Shared the same way for the backup files dialog.
    val showBackupFilesDialog = remember { mutableStateOf(false) }
    // Starts at 0; only its changes matter, not the number itself.
    val dirVersion = remember { mutableStateOf(0) }
    // derivedStateOf caches the location text and works it out again only when dirVersion changes;
    // each recompute calls AutoBackupManager.
    val currentBackupLocation = remember { derivedStateOf { dirVersion.getBackupLocationText(context) } }
    // Recomputed under the same counter as the location text.
    val hasBackupDirUri = remember { derivedStateOf { dirVersion.getHasBackupDirUri(context) } }
    // Also tied to dirVersion, so a newly chosen folder's write check runs again.
    val isSAFDirWritable = remember { derivedStateOf { dirVersion.getIsSafDirWritable(context) } }
    // Set while backupZipTask runs.
    val isBackingUp = remember { mutableStateOf(false) }
    // These four states are filled in by backupZipTask and shown by SettingsBackupDialogs.
    val showBackupResult = remember { mutableStateOf(false) }
    // The result text shown by the backup dialogs.
    val backupResultMessage = remember { mutableStateOf("") }
    // Whether the last backup succeeded, used with the message above.
    val backupSuccess = remember { mutableStateOf(false) }
    // Holds the file from the restore picker until the user confirms in the dialog.
    val selectedRestoreUri = remember { mutableStateOf<Uri?>(null) }
    // Opened by the restore picker's callback and read by SettingsBackupDialogs.
    val showRestoreConfirmDialog = remember { mutableStateOf(false) }
    // OpenDocumentTree returns a folder uri; null means the user closed the picker.
    val changeAutoBackupDirLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Persisting the read and write grant lets the app keep using the folder after a
            // process restart. Without it, access to the uri would end when the process dies.
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // The folder is stored as a uri string.
            AutoBackupManager.setBackupDirUri(context, uri.toString())
            // Increasing the counter, for example from 0 to 1, makes all three derived folder
            // states call AutoBackupManager again and show the new folder.
            dirVersion.dirVersion += 1
        }
    }
    // CreateDocument lets the user choose where to save the new zip; the result goes to
    // onBackupZipPicked.
    val backupZipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        onBackupZipPicked(scope, context, isBackingUp, showBackupResult, backupResultMessage, backupSuccess, uri)
    }
    // OpenDocument picks an existing file to restore from; nothing is restored until the user
    // confirms.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The uri is saved first so that the confirm dialog opened next can read it.
            selectedRestoreUri.selectedRestoreUri = uri
            // A cancelled picker returns null and so never opens the confirm dialog.
            showRestoreConfirmDialog.showRestoreConfirmDialog = true
        }
    }

    // 关于、激活与更新
    val licenseEpoch = remember { mutableStateOf(0) }
    // Agreement is the first step: accepting it opens the activation code dialog.
    val showAgreementDialog = remember { mutableStateOf(false) }
    // The activation code input dialog.
    val showActivationDialog = remember { mutableStateOf(false) }
    // Chooses the renew title and confirm text; each way of closing the dialog resets it to false.
    val activationDialogIsRenew = remember { mutableStateOf(false) }
    // Holds the code typed into the activation field.
    val activationCode = remember { mutableStateOf("") }
    // The failure dialog, set by activateLicense.
    val showActivationFailedDialog = remember { mutableStateOf(false) }
    // The failure message text.
    val activationFailedMessage = remember { mutableStateOf("") }
    // Filled by activateLicense on failure; the device id line and copy button appear only when it
    // is not empty.
    val activationDeviceId = remember { mutableStateOf("") }
    // This state and the ones below are passed to SettingsUpdateCardContent, which fills them when
    // an update is found.
    val isCheckingUpdate = remember { mutableStateOf(false) }
    // The new version; also passed to beginUpdateDownload as its file name argument.
    val latestVersion = remember { mutableStateOf("") }
    // The update description shown in the dialog.
    val updateDescription = remember { mutableStateOf("") }
    // The download url passed to startDownload.
    val updateUrl = remember { mutableStateOf("") }
    // When true, the update dialog cannot be dismissed and has no "later" button.
    val updateForce = remember { mutableStateOf(false) }
    // While true, the dialog shows progress and a cancel button instead of the update button.
    val updateDownloading = remember { mutableStateOf(false) }
    // Percent from 0 to 100, divided by 100 for the progress bar.
    val updateProgress = remember { mutableIntStateOf(0) }
    // Byte counts are kept as Long so large APK sizes do not overflow.
    val updateDownloadedBytes = remember { mutableLongStateOf(0L) }
    // Total size, shown in KB.
    val updateTotalBytes = remember { mutableLongStateOf(0L) }
    // null means no error; any text is shown in the error colour in the update dialog.
    val updateError = remember { mutableStateOf<String?>(null) }
    // Set by the update card when an update is found; the install path clears it.
    val showUpdateDialog = remember { mutableStateOf(false) }
    // 安装权限页返回后不自动续下，需再次点击「立即更新」
    val installPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // The bottom bar shows the notes tab only while notebookEnabled is true, so the switch below
    // changes navigation at once.
    Scaffold(
        bottomBar = {
            AppBottomNavBar(selected = AppTab.Settings, onTabSelected = onNavigateToTab, showNotes = notebookEnabled.value)
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // These four rows only call the navigation callbacks; they keep no state of their own.
            Card(modifier = Modifier.fillMaxWidth()) {
                // Opens category management.
                SettingsEntry("分组管理", onManageCategoriesClick)
                // Opens contact deduplication.
                SettingsEntry("联系人去重", onDeduplicationClick)
                // Opens contact export.
                SettingsEntry("导出联系人", onExportContactsClick)
                // Opens the permissions page.
                SettingsEntry("权限管理", onViewPermissionsClick)
            }

            // The display card changes font scale and two display switches, each saved
            // immediately.
            Card(modifier = Modifier.fillMaxWidth()) {
                // Rows inside the card are 8 dp apart.
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Section title.
                    Text("显示", style = MaterialTheme.typography.titleMedium)
                    // The label comes from FontScalePrefs.labelOf rather than the raw float.
                    Text("字体大小：${FontScalePrefs.labelOf(fontScale.value)}")
                    // FlowRow wraps the chips onto more lines when they do not fit the width.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Selection compares labels, not floats, so the chip for the current scale
                        // is highlighted through labelOf rather than by exact float equality.
                        FontScalePrefs.options.forEach { (scale, label) ->
                            FilterChip(
                                selected = FontScalePrefs.labelOf(fontScale.value) == label,
                                onClick = {
                                    fontScale.value = scale
                                    FontScalePrefs.setScale(context, scale)
                                    onSetTheme(scale)
                                },
                                label = { Text(label) }
                            )
                        }
                    }
                    // Each switch row updates the state and the stored pref in the same click
                    // handler, so the two stay in step.
                    SettingsSwitchRow("显示笔记标签页", notebookEnabled.value) {
                        // This state also drives the bottom bar's notes tab.
                        notebookEnabled.value = it
                        // Saved right after the state change.
                        NotebookPrefs.setNotebookEnabled(context, it)
                    }
                    // Switch for showing the latest follow-up in the contact list.
                    SettingsSwitchRow("联系人列表显示最新跟进", showLatestFollowUp.value) {
                        // State first, then the pref below.
                        showLatestFollowUp.value = it
                        // Saved through FollowUpDisplayPrefs.
                        FollowUpDisplayPrefs.setShowLatestFollowUpEnabled(context, it)
                    }
                }
            }

            // The reminders card holds the default times, advance days and the notification
            // warning.
            Card(modifier = Modifier.fillMaxWidth()) {
                // Same padding and spacing as the other cards.
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Section title.
                    Text("提醒", style = MaterialTheme.typography.titleMedium)
                    // Clicking passes the state object itself to editingTime, which opens the time
                    // dialog for that field.
                    SettingsEntry("跟进提醒默认时间：${followUpDefaultTime.value}") { editingTime.value = followUpDefaultTime }
                    // Same pattern for the birthday time; the dialog tells the two apart by object
                    // identity.
                    SettingsEntry("生日提醒默认时间：${birthdayDefaultTime.value}") { editingTime.value = birthdayDefaultTime }
                    // For example, 0 shows "当天" and 3 shows "提前3天".
                    Text("生日提前提醒：${if (birthdayAdvanceDays.intValue == 0) "当天" else "提前${birthdayAdvanceDays.intValue}天"}")
                    // With a range of 0 to 30 and 29 steps there are 31 stop points, one per whole
                    // day. The value is rounded, so 6.6 becomes 7, and it is saved on every drag
                    // change, not only on release.
                    Slider(
                        value = birthdayAdvanceDays.intValue.toFloat(),
                        onValueChange = {
                            birthdayAdvanceDays.intValue = it.roundToInt()
                            ReminderPrefs.setBirthdayAdvanceDays(context, it.roundToInt())
                        },
                        valueRange = 0f..30f,
                        steps = 29,
                        modifier = Modifier.testTag("birthdayAdvanceDays")
                    )
                    // 提醒依赖通知权限，未开启时引导去系统设置
                    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                        // Shown only while notifications are off; the check runs during
                        // composition, so the row reflects the state as of the last recomposition.
                        SettingsEntry("通知权限未开启，提醒无法弹出") { showNotificationGuideDialog.showNotificationGuideDialog = true }
                    }
                }
            }

            // The caller-display card: the main switch, field switches and the transparency bar.
            Card(modifier = Modifier.fillMaxWidth()) {
                // Same layout as the other cards.
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Section title.
                    Text("来电显示", style = MaterialTheme.typography.titleMedium)
                    // The switch does not change its own state. All changes go through
                    // checkAndRequestCallPermissions, which turns it on only once both phone and
                    // overlay permissions are present.
                    SettingsSwitchRow("启用来电显示", overlaySwitchEnabled.overlayEnabled) { enabled ->
                        checkAndRequestCallPermissions(
                            context, callPermissionsLauncher, overlaySwitchEnabled, pendingOverlayEnable,
                            hasOverlayPermission, showPermissionDialog, enabled
                        )
                    }
                    // Each field switch keeps its own remembered state, seeded once from
                    // OverlayUtils, and writes each change straight back.
                    OverlayFieldSwitch("显示备注", OverlayUtils.isShowRemarkEnabled(context)) { OverlayUtils.setShowRemarkEnabled(context, it) }
                    // Show company field switch.
                    OverlayFieldSwitch("显示公司", OverlayUtils.isShowCompanyEnabled(context)) { OverlayUtils.setShowCompanyEnabled(context, it) }
                    // Show address field switch.
                    OverlayFieldSwitch("显示地址", OverlayUtils.isShowAddressEnabled(context)) { OverlayUtils.setShowAddressEnabled(context, it) }
                    // Show latest follow-up field switch.
                    OverlayFieldSwitch("显示最新跟进", OverlayUtils.isShowFollowUpEnabled(context)) { OverlayUtils.setShowFollowUpEnabled(context, it) }
                    // Show the overlay on outgoing calls too.
                    OverlayFieldSwitch("去电时也显示", OverlayUtils.isShowOutgoingEnabled(context)) { OverlayUtils.setShowOutgoingEnabled(context, it) }
                    // For example, an alpha of 0.65 shows as 65%.
                    Text("悬浮窗透明度：${(overlayAlpha.currentOverlayAlpha * 100).roundToInt()}%")
                    // The progress bar acts as a slider: pointerInput on this Box handles the
                    // drag, and the indicator only draws the value.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(32.dp)
                            .testTag("overlayAlpha")
                            .pointerInput(Unit) { detectOverlayDrag(context, overlayAlpha) }
                    ) {
                        // 0.3 在最左，1.0 在最右
                        LinearProgressIndicator(
                            progress = { (overlayAlpha.currentOverlayAlpha - 0.3f) / 0.7f },
                            modifier = Modifier.fillMaxWidth().align(Alignment.Center)
                        )
                    }
                }
            }

            // with(...) makes the section object the receiver, so BackupSettingsContent reads the
            // state and launchers passed to its constructor.
            Card(modifier = Modifier.fillMaxWidth()) {
                // The section gets the same state objects as SettingsBackupDialogs, so changes in
                // the card and in the dialogs are seen by both.
                with(
                    SettingsBackupSection(
                        context, backupType, backupIntervalHours, backupIntervalDays, backupWeeklyDay, backupMonthlyDay,
                        isAutoBackupEnabled, showExactAlarmWarning, showBackupSettingsDialog, showBackupFilesDialog,
                        changeAutoBackupDirLauncher, currentBackupLocation, hasBackupDirUri, isSAFDirWritable, dirVersion,
                        backupZipLauncher, restoreLauncher
                    )
                ) { BackupSettingsContent() }
            }

            // The update card receives the update, licence and activation flags it sets, and the
            // dialogs below react to them.
            Card(modifier = Modifier.fillMaxWidth()) {
                // Content() runs with the card content object as receiver.
                with(
                    SettingsUpdateCardContent(
                        scope, isCheckingUpdate, latestVersion, updateDescription, updateUrl, updateForce, updateDownloading,
                        updateProgress, updateDownloadedBytes, updateTotalBytes, updateError, showUpdateDialog, licenseEpoch,
                        activationDialogIsRenew, showActivationDialog, showAgreementDialog
                    )
                ) { Content() }
            }
        }
    }

    // The dialog exists only while editingTime holds a state object; setting editingTime back to
    // null closes it.
    editingTime.value?.let { target ->
        val parts = target.value.split(":")
        // Parsing expects "HH:mm"; a missing or non-numeric part falls back to 9 for the hour or 0
        // for the minute. For example, "21:30" opens at 21:30, and "abc" opens at 09:00.
        val timeState = rememberTimePickerState(
            initialHour = parts.getOrNull(0)?.toIntOrNull() ?: 9,
            initialMinute = parts.getOrNull(1)?.toIntOrNull() ?: 0,
            is24Hour = true
        )
        // Dismiss and cancel both just clear editingTime, so the stored time is left unchanged.
        AlertDialog(
            onDismissRequest = { editingTime.value = null },
            title = { Text("选择时间") },
            text = { TimePicker(state = timeState) },
            confirmButton = {
                TextButton(onClick = {
                    target.value = String.format(Locale.US, "%02d:%02d", timeState.hour, timeState.minute)
                    if (target === followUpDefaultTime) ReminderPrefs.setFollowUpDefaultTime(context, target.value)
                    else ReminderPrefs.setBirthdayDefaultTime(context, target.value)
                    editingTime.value = null
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { editingTime.value = null }) { Text("取消") } }
        )
    }

    // Opened from the notification warning row; the guide's onDismiss and the Dialog's own dismiss
    // both clear the flag.
    if (showNotificationGuideDialog.showNotificationGuideDialog) {
        // Outside clicks and back presses clear the flag.
        Dialog(onDismissRequest = { showNotificationGuideDialog.showNotificationGuideDialog = false }) {
            // The guide dialog gets the current context.
            CreatePermissionGuideDialog(act = context, onDismiss = { showNotificationGuideDialog.showNotificationGuideDialog = false })
        }
    }

    // Set by both permission helpers when only the overlay permission is missing.
    if (showPermissionDialog.showPermissionDialog) {
        // The confirm button hides the dialog but leaves pendingOverlayEnable set, so the resume
        // observer can finish after the user returns. Cancel and outside clicks go through
        // onDismissed, which turns the feature off.
        AlertDialog(
            onDismissRequest = { onDismissed(context, showPermissionDialog, overlaySwitchEnabled, pendingOverlayEnable) },
            title = { Text("需要悬浮窗权限") },
            text = { Text("来电显示需要「显示在其他应用的上层」权限，请在系统设置中开启。") },
            confirmButton = {
                TextButton(onClick = {
                    showPermissionDialog.showPermissionDialog = false
                    OverlayUtils.requestOverlayPermission(context)
                }) { Text("去设置") }
            },
            dismissButton = { TextButton(onClick = { onDismissed(context, showPermissionDialog, overlaySwitchEnabled, pendingOverlayEnable) }) { Text("取消") } }
        )
    }

    // The backup dialogs always run; each one decides from its own flags whether to show.
    SettingsBackupDialogs(
        context, scope, backupType, backupIntervalHours, backupIntervalDays, backupWeeklyDay, backupMonthlyDay,
        showExactAlarmWarning, showBackupSettingsDialog, showBackupFilesDialog, isBackingUp, showBackupResult,
        backupResultMessage, backupSuccess, selectedRestoreUri, showRestoreConfirmDialog
    )

    // The activation flow has two steps: agreeing here closes this dialog and opens the code
    // input.
    if (showAgreementDialog.value) {
        // Declining only closes the dialog.
        AlertDialog(
            onDismissRequest = { showAgreementDialog.value = false },
            title = { Text("激活说明") },
            text = { Text("激活码与本机设备ID绑定，仅限本设备使用。激活时将向激活服务器发送设备ID、机型、品牌和系统版本。是否同意并继续？") },
            confirmButton = {
                TextButton(onClick = {
                    showAgreementDialog.value = false
                    showActivationDialog.value = true
                }) { Text("同意") }
            },
            dismissButton = { TextButton(onClick = { showAgreementDialog.value = false }) { Text("不同意") } }
        )
    }

    // Every way of closing this dialog also clears activationDialogIsRenew, so the next open shows
    // the normal title unless the card sets it again.
    if (showActivationDialog.value) {
        // The title and confirm text change with the renew flag.
        AlertDialog(
            onDismissRequest = {
                showActivationDialog.value = false
                activationDialogIsRenew.value = false
            },
            title = { Text(if (activationDialogIsRenew.value) "续费年卡" else "输入激活码") },
            text = {
                OutlinedTextField(
                    value = activationCode.value,
                    onValueChange = { activationCode.value = it },
                    label = { Text("激活码") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Runs in the screen's coroutine scope; activateLicense receives the
                        // dialog, licence and failure states so it can close the dialog, update
                        // licenseEpoch or show the failure dialog.
                        activateLicense(
                            context, activationCode, showActivationDialog, activationDialogIsRenew, licenseEpoch,
                            activationFailedMessage, activationDeviceId, showActivationFailedDialog
                        )
                    }
                }) { ConfirmActivationText(activationDialogIsRenew.value) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showActivationDialog.value = false
                    activationDialogIsRenew.value = false
                }) { Text("取消") }
            }
        )
    }

    // Shows the failure message and, when known, the device id with a copy button.
    if (showActivationFailedDialog.value) {
        // Each close button only hides this dialog.
        AlertDialog(
            onDismissRequest = { showActivationFailedDialog.value = false },
            title = { Text("激活失败") },
            text = {
                Column {
                    // The failure text set by activateLicense.
                    Text(activationFailedMessage.value)
                    // An empty device id hides both this line and the copy button below.
                    if (activationDeviceId.value.isNotEmpty()) Text("设备ID: ${activationDeviceId.value}")
                }
            },
            confirmButton = { TextButton(onClick = { showActivationFailedDialog.value = false }) { Text("确定") } },
            dismissButton = { if (activationDeviceId.value.isNotEmpty()) CopyDeviceIdButton(context, activationDeviceId) }
        )
    }

    // Opened by the update card when an update is found.
    if (showUpdateDialog.value) {
        // When updateForce is true, outside clicks do nothing and the dismiss button is left out,
        // so the user can only update.
        AlertDialog(
            onDismissRequest = { if (!updateForce.value) showUpdateDialog.value = false },
            title = { Text("发现新版本 v${latestVersion.value}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Release notes text.
                    Text(updateDescription.value)
                    // Progress is shown only during a download.
                    if (updateDownloading.value) {
                        // The percent is scaled to the 0..1 progress range; for example, 42
                        // becomes 0.42.
                        LinearProgressIndicator(progress = { updateProgress.intValue / 100f }, modifier = Modifier.fillMaxWidth())
                        // Integer division rounds KB down; for example, 1,536,000 bytes shows as
                        // 1500 KB. Before the first progress query both totals show as 0 KB.
                        Text("${updateProgress.intValue}%（${updateDownloadedBytes.longValue / 1024} KB / ${updateTotalBytes.longValue / 1024} KB）")
                    }
                    // Errors from starting, failing, checking or installing all appear in this one
                    // place.
                    updateError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                if (updateDownloading.value) {
                    // Canceling resets the progress state at once, which brings back the update
                    // button.
                    TextButton(onClick = {
                        cancelUpdateDownload(scope, context, updateDownloading, updateProgress, updateDownloadedBytes, updateTotalBytes, updateError)
                    }) { Text("取消下载") }
                } else {
                    // The button sits in the same place when idle; its handler may only open the
                    // install permission page rather than start downloading.
                    TextButton(onClick = {
                        beginUpdateDownload(
                            context, installPermissionLauncher, updateError, updateProgress, updateDownloadedBytes, updateTotalBytes,
                            updateUrl, latestVersion, scope, updateDownloading, showUpdateDialog
                        )
                    }) { Text("立即更新") }
                }
            },
            dismissButton = {
                if (!updateForce.value) {
                    // UpdateLaterText is passed the downloading flag; closing the dialog does not
                    // cancel a running download.
                    TextButton(onClick = { showUpdateDialog.value = false }) { UpdateLaterText(updateDownloading.value) }
                }
            }
        )
    }
}

/**
 * A full-width text row; the whole row is the click target, and the padding is inside the
 * clickable area.
 */
@Composable
private fun SettingsEntry(title: String, onClick: () -> Unit) {
    // clickable comes before padding, so the 16 dp padding is part of the touch area.
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp),
        style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * The whole row is toggleable with the Switch role, so tapping the text also toggles, and
 * accessibility treats the row as a single switch.
 */
@Composable
private fun SettingsSwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // onValueChange gets the inverted value; callers decide whether to accept it, as the
    // caller-display switch does.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets long titles wrap instead of pushing the Switch off the row.
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // onCheckedChange is null, so the Switch only draws the state and the row's toggleable
        // handles input, avoiding two handlers for one tap.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** 来电悬浮窗显示字段开关：读取一次已存的值，切换时写回 OverlayUtils。 */
@Composable
private fun OverlayFieldSwitch(title: String, initial: Boolean, onSave: (Boolean) -> Unit) {
    // remember has no key, so initial is used only on the first composition; later changes to the
    // stored value are not shown until this switch is composed again.
    val checked = remember { mutableStateOf(initial) }
    // The click handler below updates the local state before saving it.
    SettingsSwitchRow(title, checked.value) {
        // The local state is updated first so the switch moves at once.
        checked.value = it
        // The new value is passed to onSave, which writes it to OverlayUtils.
        onSave(it)
    }
}
