/*
 * Drives the in-app update flow for the settings screen. beginUpdateDownload clears the progress
 * state and checks that the app may install packages. It then starts the APK download through
 * AppUpdateManager and hands off to pollUpdateDownload. The poller runs in the caller's coroutine
 * scope, refreshes the Compose progress states every 500 ms, and then validates the file and
 * launches the installer. cancelUpdateDownload stops that loop through the shared updatePollJob
 * and resets the same states, while getWeekDayText is a standalone lookup for weekday labels.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.utils.AppUpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns a day index from 0 to 6 into a one-character label; any other value, such as 7 or -1,
 * falls back to the label for 1.
 */
fun getWeekDayText(dayOfWeek: Int): String {
    val dayOfWeekNames = mapOf(
        0 to "日", 1 to "一", 2 to "二", 3 to "三",
        4 to "四", 5 to "五", 6 to "六"
    )
    return dayOfWeekNames[dayOfWeek] ?: "一"
}

/**
 * Holds the most recently launched polling coroutine so cancelUpdateDownload can stop it; each
 * pollUpdateDownload call replaces it.
 */
private var updatePollJob: Job? = null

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
    // Clears the results of any earlier attempt before either branch below, so the permission path
    // also leaves an empty progress bar and no stale error.
    downloadError.value = null
    downloadPercent.intValue = 0
    downloadedBytes.longValue = 0L
    totalBytes.longValue = 0L

    // 先检查安装权限
    if (!AppUpdateManager.canInstallPackages(context)) {
        // 跳转到系统授权页
        try {
            installPermissionLauncher.launch(AppUpdateManager.createInstallPermissionIntent(context))
        } catch (e: Exception) {
            downloadError.value = "无法打开安装权限设置：${e.message}"
        }
        // Returns without downloading and without touching isUpdateDownloading, so the download
        // only starts on a later call made once permission is granted.
        return
    }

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
        // Leaves the downloading state whichever call in the try block threw, because the flag may
        // still be true from an earlier attempt.
        isUpdateDownloading.value = false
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
    isDownloading.value = true
    downloadError.value = null
    // Kept in the file-level field so a cancel issued elsewhere on the screen reaches this
    // coroutine.
    updatePollJob = scope.launch {
        if (!isActive) return@launch
        while (true) {
            // 进度查询在 IO 线程做（不会卡 UI）
            val prog = withContext(Dispatchers.IO) {
                AppUpdateManager.queryDownloadProgress(context)
            }
            // A null result keeps the previous progress values and simply waits for the next
            // round.
            if (prog != null) {
                downloadPercent.intValue = prog.percent
                downloadedBytes.longValue = prog.downloadedBytes
                totalBytes.longValue = prog.totalBytes

                // Success leaves the loop for validation, while failure ends the coroutine after
                // deleting the partial APK files.
                if (prog.isSuccessful) break
                if (prog.isFailed) {
                    isDownloading.value = false
                    downloadError.value = "下载失败（${AppUpdateManager.failReasonText(prog.reason)}）"
                    withContext(Dispatchers.IO) { AppUpdateManager.cleanApkFiles(context) }
                    return@launch
                }
            }
            // Polls every 500 ms, so a 20-second download is queried about 40 times.
            delay(500)
            if (!isActive) return@launch
        }
        // 在 IO 线程校验安装包完整性、调起安装器（避免主线程读大文件卡死）
        val valid = withContext(Dispatchers.IO) {
            AppUpdateManager.validateDownloadedFile(context)
        }
        if (!valid) {
            isDownloading.value = false
            downloadError.value = "安装包下载不完整或已损坏，请重试"
            return@launch
        }
        val started = withContext(Dispatchers.IO) {
            AppUpdateManager.startInstall(context)
        }
        // Runs whether or not the installer actually started.
        withContext(Dispatchers.IO) { AppUpdateManager.afterStartAttempt(context) }
        // On success the dialog closes and the percent resets, but downloadedBytes and totalBytes
        // keep their last values.
        if (started) {
            // 安装器已调起，进度不再需要，重置界面状态
            isDownloading.value = false
            downloadPercent.intValue = 0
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
    // Cancelling the loop before resetting the states keeps a pending progress update from
    // overwriting the zeros set below.
    updatePollJob?.cancel()
    updatePollJob = null
    // 停止下载放到后台，避免主线程阻塞
    scope.launch(Dispatchers.IO) {
        AppUpdateManager.cancelDownload(context)
    }
    isDownloading.value = false
    downloadPercent.intValue = 0
    downloadedBytes.longValue = 0L
    totalBytes.longValue = 0L
    downloadError.value = null
}
