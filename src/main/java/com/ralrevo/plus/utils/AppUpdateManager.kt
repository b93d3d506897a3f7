/*
 * Decides whether a server build is newer than the installed one, downloads the APK through the
 * system DownloadManager into the app's external "updates" folder, and opens it in the package
 * installer. One SharedPreferences file holds the current download ID and APK file name:
 * startDownload writes both, queryProgress, getApkFile, isApkValid and installApk read them, and
 * cancelDownload, clearDownload and cleanApkFiles remove them. So progress, validation and install
 * find nothing until startDownload has run. Progress turns one DownloadManager row into a
 * percentage and state flags.
 */
package com.ralrevo.plus.utils

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

object AppUpdateManager {

    private const val PREFS = "app_update_prefs"
    private const val KEY_DOWNLOAD_ID = "download_id"
    private const val KEY_APK_NAME = "apk_name"
    private const val DIR_UPDATES = "updates"
    private const val MIME_APK = "application/vnd.android.package-archive"
    private const val TAG = "AppUpdateManager"

    // ---------- DownloadManager 查询列 ----------
    private const val COL_STATUS = "status"
    /**
     * These strings are the DownloadManager column names that queryProgress reads by name.
     */
    private const val COL_BYTES_DOWNLOADED = "bytes_so_far"
    private const val COL_TOTAL_SIZE = "total_size"
    private const val COL_REASON = "reason"

    /**
     * Using the application context means every caller, whether Activity or Service, reaches the
     * same preferences file.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---------- 版本比较 ----------

    /**
     * 判断是否需要更新（语义化版本逐段比较；版本号无法解析时退化为 versionCode）。
     * 例：服务器 1.2.10 > 本地 1.2.9；1.0.0 == 1.0.0 不更新。
     */
    fun shouldUpdate(
        serverVersionName: String,
        currentVersionName: String,
        serverVersionCode: Int,
        currentVersionCode: Int
    ): Boolean {
        val s = parseVersionName(serverVersionName)
        val c = parseVersionName(currentVersionName)
        // Only when both names parse is the comparison done segment by segment; the missing
        // trailing segments count as 0, so "1.2" vs "1.2.0" compares equal and returns false.
        if (s != null && c != null) {
            val len = maxOf(s.size, c.size)
            for (i in 0 until len) {
                val sv = s.getOrElse(i) { 0 }
                val cv = c.getOrElse(i) { 0 }
                // The first differing segment decides, e.g. [1,2,10] vs [1,2,9] stops at index 2
                // with 10 > 9.
                if (sv != cv) return sv > cv
            }
            return false
        }
        // Reached when either name fails to parse, e.g. "1.x" or an empty string, so only the
        // integer codes are compared.
        return serverVersionCode > currentVersionCode
    }

    /** 将 "1.2.3" / "v1.2.3" 解析为整数列表；任一段无数字前缀则放弃 */
    private fun parseVersionName(version: String): List<Int>? {
        val cleaned = version.trim().removePrefix("v").removePrefix("V")
        if (cleaned.isEmpty()) return null
        // The return null inside the map lambda is a non-local return from parseVersionName, so
        // one bad segment discards the whole list; "v1.2.3-rc1" yields [1,2,3].
        return cleaned.split('.').map { part ->
            // 允许后缀（如 1.2.3-rc1 → 取前缀数字）
            val digits = part.takeWhile { it.isDigit() }
            digits.toIntOrNull() ?: return null
        }
    }

    // ---------- 下载 ----------

    /** 当前下载任务 ID，无则返回 -1 */
    fun getCurrentDownloadId(ctx: Context): Long = prefs(ctx).getLong(KEY_DOWNLOAD_ID, -1L)

    /**
     * 启动下载。文件存放至 getExternalFilesDir("updates")。
     * 返回 DownloadManager 下载 ID。
     */
    fun startDownload(ctx: Context, url: String, versionName: String): Long {
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // 先取消旧任务，避免重复下载
        getCurrentDownloadId(ctx).takeIf { it > 0 }?.let { oldId ->
            try { dm.remove(oldId) } catch (_: Exception) {}
        }

        // Characters outside letters, digits, dot, underscore and hyphen are stripped, e.g. "1.2
        // beta" becomes "1.2beta"; a name made only of such characters ends up blank and falls
        // back to "update".
        val safeName = versionName.ifBlank { "update" }
            .replace(Regex("[^0-9A-Za-z._-]"), "")
            .ifBlank { "update" }
        val fileName = "txl_plus_$safeName.apk"

        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle("业务通讯录 $versionName")
            setDescription("正在下载新版本…")
            setMimeType(MIME_APK)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
            )
            // 路径：.../files/updates/<apk>
            setDestinationInExternalFilesDir(ctx, DIR_UPDATES, fileName)
        }

        // The ID and file name are saved only after enqueue succeeds; apply() writes
        // asynchronously, though later reads in this process already see the new values.
        val id = dm.enqueue(request)
        prefs(ctx).edit()
            .putLong(KEY_DOWNLOAD_ID, id)
            .putString(KEY_APK_NAME, fileName)
            .apply()

        Log.d(TAG, "下载已开始 id=$id file=$fileName url=$url")
        return id
    }

    /** 取消当前下载并清除下载记录 */
    fun cancelDownload(ctx: Context) {
        // IDs of zero or below mean no recorded task, so the system call is skipped.
        getCurrentDownloadId(ctx).takeIf { it > 0 }?.let { id ->
            try {
                val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.remove(id)
            } catch (e: Exception) {
                Log.w(TAG, "取消下载失败", e)
            }
        }
        // The record is cleared even when removal failed, so later queries treat the download as
        // gone.
        clearDownload(ctx)
    }

    /** 清除下载记录（不删除文件） */
    fun clearDownload(ctx: Context) {
        prefs(ctx).edit()
            .remove(KEY_DOWNLOAD_ID)
            .remove(KEY_APK_NAME)
            .apply()
    }

    /** 删除 updates 目录下的安装包并清除下载记录 */
    fun cleanApkFiles(ctx: Context) {
        // Deletes each entry listed in the folder, not only the recorded APK.
        ctx.getExternalFilesDir(DIR_UPDATES)?.listFiles()?.forEach { it.delete() }
        clearDownload(ctx)
    }

    // ---------- 进度查询 ----------

    data class Progress(
        val status: Int,            // DownloadManager.STATUS_*
        val downloadedBytes: Long,
        val totalBytes: Long,
        val reason: Int             // DownloadManager 原因码
    ) {
        /** 0~100；未知总大小返回 0 */
        val percent: Int
            get() = if (totalBytes > 0) ((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
            else 0

        val isSuccessful: Boolean get() = status == DownloadManager.STATUS_SUCCESSFUL
        val isFailed: Boolean get() = status == DownloadManager.STATUS_FAILED
        /**
         * Paused counts as pending, so a caller waiting on isPending keeps waiting through network
         * pauses.
         */
        val isPending: Boolean
            get() = status == DownloadManager.STATUS_PENDING ||
                    status == DownloadManager.STATUS_RUNNING ||
                    status == DownloadManager.STATUS_PAUSED
    }

    /** 查询当前下载进度；无任务返回 null */
    fun queryProgress(ctx: Context): Progress? {
        val id = getCurrentDownloadId(ctx)
        // Also covers the -1 default from getCurrentDownloadId.
        if (id <= 0) return null
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        return try {
            val cursor = dm.query(DownloadManager.Query().setFilterById(id)) ?: return null
            // use closes the cursor on every path, including the early return null when the row no
            // longer exists, e.g. after the download was removed.
            cursor.use { c ->
                if (!c.moveToFirst()) return null
                Progress(
                    status = c.getInt(c.getColumnIndexOrThrow(COL_STATUS)),
                    downloadedBytes = c.getLong(c.getColumnIndexOrThrow(COL_BYTES_DOWNLOADED)),
                    totalBytes = c.getLong(c.getColumnIndexOrThrow(COL_TOTAL_SIZE)),
                    reason = c.getInt(c.getColumnIndexOrThrow(COL_REASON)),
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "查询下载进度失败", e)
            null
        }
    }

    // ---------- APK 文件 ----------

    /** 已下载的 APK 文件（仅元数据记录，未必校验完整性） */
    fun getApkFile(ctx: Context): File? {
        val name = prefs(ctx).getString(KEY_APK_NAME, null) ?: return null
        val dir = ctx.getExternalFilesDir(null) ?: return null
        return File(dir, "$DIR_UPDATES/$name")
    }

    /**
     * 校验 APK 是否存在且为本应用（包名一致）。
     * 此处仅做基础完整性校验。
     */
    fun isApkValid(ctx: Context): Boolean {
        val file = getApkFile(ctx) ?: return false
        // Files under 102400 bytes are rejected before parsing, so truncated downloads fail fast.
        if (!file.exists() || file.length() < 100 * 1024) return false   // 小于 100KB 视为损坏
        return try {
            @Suppress("DEPRECATION")
            val info = ctx.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            // A null result (unparseable archive) or a different package name both yield false.
            info?.packageName == ctx.packageName
        } catch (_: Exception) {
            false
        }
    }

    // ---------- 安装 ----------

    /** 检查是否具备安装权限（Android 8.0+） */
    fun canInstallPackages(ctx: Context): Boolean {
        // Below Android O, install permission is not a per-app setting, so true is returned
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return ctx.packageManager.canRequestPackageInstalls()
    }

    /** 跳转到「允许安装未知来源」系统设置页（Android 8.0+） */
    fun createInstallPermissionIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.fromParts("package", ctx.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * 通过 FileProvider + ACTION_VIEW 启动系统安装器。
     * 调用前应确保 APK 已校验通过。成功返回 true，否则 false。
     */
    fun installApk(ctx: Context): Boolean {
        val file = getApkFile(ctx)
        if (file == null || !file.exists()) {
            Log.e(TAG, "APK 文件不存在，无法安装")
            return false
        }
        return try {
            // FileProvider.getUriForFile throws when no provider with this authority covers the
            // file; the catch turns that into false.
            val authority = "${ctx.packageName}.fileprovider"
            val apkUri = FileProvider.getUriForFile(ctx, authority, file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, MIME_APK)
                // NEW_TASK lets a non-Activity context start the installer, and the read grant
                // lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ctx.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "启动安装器失败", e)
            false
        }
    }

    // ---------- 友好错误描述 ----------

    /** 将 DownloadManager 失败原因码转中文 */
    fun failReasonText(reason: Int): String = when (reason) {
        // Any code not listed here, including HTTP status codes, falls through to the generic text
        // with the raw number.
        DownloadManager.ERROR_CANNOT_RESUME -> "下载无法继续，请重试"
        DownloadManager.ERROR_DEVICE_NOT_FOUND -> "未找到存储设备"
        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "文件已存在"
        DownloadManager.ERROR_HTTP_DATA_ERROR -> "网络传输错误"
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "存储空间不足"
        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "下载链接重定向过多"
        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "服务器响应异常"
        else -> "错误码 $reason"
    }
}
