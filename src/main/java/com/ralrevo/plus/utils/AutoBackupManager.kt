/*
 * Keeps the automatic backup settings in a private SharedPreferences file, turns them into one
 * AlarmManager alarm aimed at AutoBackupReceiver, and writes, lists, prunes and deletes the zip
 * backups. Setters store a value and, when backups are on and the value affects the active
 * schedule type, call scheduleAutoBackup, which gets the firing moment from
 * calculateNextBackupTime. Every alarm, cancel and test trigger builds the same broadcast
 * PendingIntent under REQUEST_CODE, so a new alarm replaces the old one and cancelAutoBackup
 * matches it. executeBackupNowSuspend tries the user's SAF tree, then the public Downloads
 * subfolder, then app-specific storage, and prunes old backups only where the write succeeded.
 */
package com.ralrevo.plus.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log

import androidx.documentfile.provider.DocumentFile

import com.ralrevo.plus.receiver.AutoBackupReceiver

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 自动备份管理器
 * 管理自动备份的启用、频率、路径等配置
 */
object AutoBackupManager {

    /**
     * Keys of the private preferences file; the hour, day, weekday and month-day values are read
     * only by calculateNextBackupTime for the matching BackupType, while KEY_BACKUP_DIR_URI
     * selects the first backup target.
     */
    private const val PREFS_NAME = "auto_backup_prefs"
    private const val KEY_AUTO_BACKUP_ENABLED = "auto_backup_enabled"
    private const val KEY_BACKUP_TYPE = "backup_type"
    private const val KEY_BACKUP_INTERVAL_HOURS = "backup_interval_hours" // 每N小时备份
    private const val KEY_BACKUP_INTERVAL_DAYS = "backup_interval_days"   // 每N天备份
    private const val KEY_BACKUP_WEEKLY_DAY = "backup_weekly_day"        // 每周几备份
    private const val KEY_BACKUP_MONTHLY_DAY = "backup_monthly_day"      // 每月几号备份
    private const val KEY_BACKUP_PATH = "backup_path"                    // 自定义备份路径
    private const val KEY_BACKUP_DIR_URI = "backup_dir_uri"              // SAF 用户选择的备份目录 URI

    // 备份类型
    enum class BackupType {
        HOURLY,   // 按小时
        DAILY,    // 按天
        WEEKLY,   // 按周
        MONTHLY   // 按月
    }

    /**
     * Backups started from setAutoBackupEnabled run here on the IO dispatcher; the SupervisorJob
     * keeps one failed backup from cancelling the scope, so later launches still run.
     */
    private val backupScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Every getter and setter opens the same private file, so all of them share one set of values.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** 是否启用自动备份 */
    fun isAutoBackupEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_AUTO_BACKUP_ENABLED, false)
    }

    /** 设置自动备份开关 */
    fun setAutoBackupEnabled(context: Context, enabled: Boolean) {
        Log.d("AutoBackupManager", "设置自动备份开关: $enabled")
        // apply() updates the in-memory preferences before returning, so the isAutoBackupEnabled
        // check inside scheduleAutoBackup below already sees the new value instead of cancelling.
        getPrefs(context).edit().putBoolean(KEY_AUTO_BACKUP_ENABLED, enabled).apply()
        if (enabled) {
            // 启用后立即执行一次备份（异步，不阻塞UI）
            Log.d("AutoBackupManager", "启用自动备份，先执行一次立即备份")
            // launch returns at once, so the first backup and the alarm scheduling below run
            // concurrently; the Boolean result of the backup is discarded.
            backupScope.launch {
                executeBackupNowSuspend(context)
            }
            // 调度下次备份
            Log.d("AutoBackupManager", "调度下次备份")
            scheduleAutoBackup(context)
        } else {
            Log.d("AutoBackupManager", "禁用自动备份，取消调度")
            // Turning backups off only cancels the pending alarm; the other settings and existing
            // backup files stay as they are.
            cancelAutoBackup(context)
        }
    }

    /** 获取备份类型 */
    fun getBackupType(context: Context): BackupType {
        // A missing key yields DAILY, and a stored string that matches no constant makes valueOf
        // throw, which also ends in DAILY.
        val typeStr = getPrefs(context).getString(KEY_BACKUP_TYPE, BackupType.DAILY.name) ?: BackupType.DAILY.name
        return try {
            BackupType.valueOf(typeStr)
        } catch (e: Exception) {
            BackupType.DAILY
        }
    }

    /** 设置备份类型 */
    fun setBackupType(context: Context, type: BackupType) {
        getPrefs(context).edit().putString(KEY_BACKUP_TYPE, type.name).apply()
        // Changing the type reschedules at once so the pending alarm follows the new rule; while
        // disabled, the value is only stored and takes effect when backups are next enabled.
        if (isAutoBackupEnabled(context)) {
            scheduleAutoBackup(context)
        }
    }

    /** 获取按小时的间隔 */
    fun getBackupIntervalHours(context: Context): Int {
        // The default of 24 applies until a value is stored; any int that was stored is passed to
        // Calendar.add unchanged.
        return getPrefs(context).getInt(KEY_BACKUP_INTERVAL_HOURS, 24)
    }

    /** 设置按小时的间隔 */
    fun setBackupIntervalHours(context: Context, hours: Int) {
        getPrefs(context).edit().putInt(KEY_BACKUP_INTERVAL_HOURS, hours).apply()
        // Each interval setter reschedules only when backups are on and its own type is the active
        // one, because the other types never read this value.
        if (isAutoBackupEnabled(context) && getBackupType(context) == BackupType.HOURLY) {
            scheduleAutoBackup(context)
        }
    }

    /** 获取按天的间隔 */
    fun getBackupIntervalDays(context: Context): Int {
        // Read only after today's 02:00 has already passed; calculateNextBackupTime shows how it
        // shifts the date.
        return getPrefs(context).getInt(KEY_BACKUP_INTERVAL_DAYS, 1)
    }

    /** 设置按天的间隔 */
    fun setBackupIntervalDays(context: Context, days: Int) {
        getPrefs(context).edit().putInt(KEY_BACKUP_INTERVAL_DAYS, days).apply()
        if (isAutoBackupEnabled(context) && getBackupType(context) == BackupType.DAILY) {
            scheduleAutoBackup(context)
        }
    }

    /** 获取每周几备份 */
    fun getBackupWeeklyDay(context: Context): Int {
        // With the 0-based weekday mapping used in calculateNextBackupTime, the default 1 becomes
        // Calendar value 2.
        return getPrefs(context).getInt(KEY_BACKUP_WEEKLY_DAY, 1)
    }

    /** 设置每周几备份 */
    fun setBackupWeeklyDay(context: Context, dayOfWeek: Int) {
        getPrefs(context).edit().putInt(KEY_BACKUP_WEEKLY_DAY, dayOfWeek).apply()
        if (isAutoBackupEnabled(context) && getBackupType(context) == BackupType.WEEKLY) {
            scheduleAutoBackup(context)
        }
    }

    /** 获取每月几号备份 */
    fun getBackupMonthlyDay(context: Context): Int {
        // A day beyond the length of a month is clamped to that month's last day when the next
        // time is computed.
        return getPrefs(context).getInt(KEY_BACKUP_MONTHLY_DAY, 1)
    }

    /** 设置每月几号备份 */
    fun setBackupMonthlyDay(context: Context, dayOfMonth: Int) {
        getPrefs(context).edit().putInt(KEY_BACKUP_MONTHLY_DAY, dayOfMonth).apply()
        if (isAutoBackupEnabled(context) && getBackupType(context) == BackupType.MONTHLY) {
            scheduleAutoBackup(context)
        }
    }

    /** 获取备份路径 */
    fun getBackupPath(context: Context): String {
        return getPrefs(context).getString(KEY_BACKUP_PATH, "") ?: ""
    }

    /** 设置备份路径 */
    fun setBackupPath(context: Context, path: String) {
        getPrefs(context).edit().putString(KEY_BACKUP_PATH, path).apply()
    }

    /** 获取 SAF 备份目录 URI（用户通过 SAF 选择的目录） */
    fun getBackupDirUri(context: Context): String {
        // The tree URI is kept as text and parsed with Uri.parse on every use; the backup tiers
        // and listing functions all check isEmpty before parsing it.
        return getPrefs(context).getString(KEY_BACKUP_DIR_URI, "") ?: ""
    }

    /** 设置 SAF 备份目录 URI */
    fun setBackupDirUri(context: Context, uri: String) {
        getPrefs(context).edit().putString(KEY_BACKUP_DIR_URI, uri).apply()
    }

    /** 是否已设置 SAF 备份目录 */
    fun hasBackupDirUri(context: Context): Boolean {
        return getBackupDirUri(context).isNotEmpty()
    }

    /** 获取备份目录显示名称 */
    fun getBackupDirDisplayName(context: Context): String {
        // Returns the DocumentFile name when the tree resolves and has one; otherwise, or if
        // parsing throws, the raw URI text is shown.
        val uriStr = getBackupDirUri(context)
        if (uriStr.isEmpty()) return ""
        return try {
            val uri = Uri.parse(uriStr)
            DocumentFile.fromTreeUri(context, uri)?.name ?: uriStr
        } catch (e: Exception) {
            uriStr
        }
    }

    /** 获取默认备份目录（公共 Downloads 目录） */
    fun getDefaultBackupPath(context: Context): String {
        // 使用公共目录，便于用户访问
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Only builds a path string; nothing is created on disk here, and the folder name matches
        // the one used by the MediaStore and pre-Android-10 branches.
        return "${downloadDir.absolutePath}/业务通讯录备份"
    }

    /** 获取应用私有备份目录 */
    fun getPrivateBackupDir(context: Context): File {
        // The directory is not created here; executeBackupNowSuspend calls mkdirs before writing
        // into it.
        val dir = File(context.getExternalFilesDir(null), "backups")
        return dir
    }

    /**
     * 调度自动备份
     */
    fun scheduleAutoBackup(context: Context) {
        // A disabled state cancels any leftover alarm, so a caller that reaches this with backups
        // off still ends with no pending alarm.
        if (!isAutoBackupEnabled(context)) {
            cancelAutoBackup(context)
            return
        }

        Log.d("AutoBackupManager", "开始调度自动备份任务")

        try {
            val backupType = getBackupType(context)
            Log.d("AutoBackupManager", "备份类型: $backupType")

            val nextTime = calculateNextBackupTime(context, backupType)
            Log.d("AutoBackupManager", "next backup: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(nextTime.time)}")

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, AutoBackupReceiver::class.java)
            // Same receiver component and same request code return the matching PendingIntent, so
            // an alarm set with it replaces any earlier one and cancelAutoBackup finds it;
            // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // From Android 12, setAlarmClock needs exact-alarm permission, so without it the code
            // opens the system grant screen and falls back to an inexact alarm that may still fire
            // in Doze, then returns before setAlarmClock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!alarmManager.canScheduleExactAlarms()) {
                    Log.w("AutoBackupManager", "没有精确闹钟权限，尝试引导用户开启")
                    try {
                        val settingsIntent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                        settingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // FLAG_ACTIVITY_NEW_TASK is set because the Context may not be an
                        // Activity; if the screen cannot be opened the failure is only logged and
                        // the fallback alarm is still set.
                        context.startActivity(settingsIntent)
                    } catch (e: Exception) {
                        Log.e("AutoBackupManager", "无法打开精确闹钟设置页面", e)
                    }
                    // 降级为普通闹钟
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        nextTime.timeInMillis,
                        pendingIntent
                    )
                    Log.d("AutoBackupManager", "使用普通闹钟（setAndAllowWhileIdle）")
                    return
                }
            }

            // An alarm clock is exact and fires even in Doze; the same PendingIntent also serves
            // as the show intent inside AlarmClockInfo.
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(nextTime.timeInMillis, pendingIntent),
                pendingIntent
            )
            Log.d("AutoBackupManager", "精确闹钟已设置")
        } catch (e: SecurityException) {
            Log.e("AutoBackupManager", "设置闹钟失败：权限不足", e)
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, AutoBackupReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calculateNextBackupTime(context, getBackupType(context)).timeInMillis,
                    pendingIntent
                )
                Log.d("AutoBackupManager", "降级为普通闹钟")
            } catch (e2: Exception) {
                Log.e("AutoBackupManager", "降级方案也失败", e2)
            }
        } catch (e: Exception) {
            // Any other failure is logged and swallowed; the caller gets no signal that the alarm
            // was not set.
            Log.e("AutoBackupManager", "设置闹钟异常", e)
        }
    }

    /**
     * 计算下次备份时间
     */
    private fun calculateNextBackupTime(context: Context, type: BackupType): Calendar {
        // Starts from the current local time; each branch moves this one Calendar, and setting the
        // clock fields before comparing with now decides whether today's slot is already past.
        val calendar = Calendar.getInstance()

        when (type) {
            BackupType.HOURLY -> {
                val hours = getBackupIntervalHours(context)
                // HOURLY counts from the moment of scheduling rather than a fixed clock time:
                // scheduling at 22:20 with 6 hours gives 04:20, and add rolls into the next day.
                calendar.add(Calendar.HOUR_OF_DAY, hours)
            }
            BackupType.DAILY -> {
                // 每天备份时间：凌晨2点
                calendar.set(Calendar.HOUR_OF_DAY, 2)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                // 如果今天的时间已经过了，设置为N天后（每N天备份）
                if (calendar.timeInMillis <= System.currentTimeMillis()) {
                    calendar.add(Calendar.DAY_OF_YEAR, getBackupIntervalDays(context))
                }
            }
            BackupType.WEEKLY -> {
                val dayOfWeek = getBackupWeeklyDay(context)
                val today = calendar.get(Calendar.DAY_OF_WEEK) // 1=周日, 2=周一...
                // The time is reset before diff is computed so the check below compares today's
                // 02:00, not the current moment, with now.
                calendar.set(Calendar.HOUR_OF_DAY, 2)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                // The stored weekday is 0 = 周日 … 6 = 周六 (as getWeekDayText shows it); Calendar
                // numbers 1 = Sunday … 7 = Saturday, hence the +1. On Friday (6) with a Monday (1)
                // target, diff is -4, which becomes 3.
                var diff = dayOfWeek + 1 - today
                if (diff < 0) {
                    diff += 7
                }
                // 如果就是今天且当前时间已过凌晨2点，应该等到下周
                if (diff == 0 && calendar.timeInMillis <= System.currentTimeMillis()) {
                    // When the target weekday is today and it is already 08:00, diff is 0 and
                    // 02:00 has passed, so the alarm moves to the same weekday next week.
                    diff = 7
                }
                calendar.add(Calendar.DAY_OF_YEAR, diff)
            }
            BackupType.MONTHLY -> {
                val dayOfMonth = getBackupMonthlyDay(context)
                // Only DAY_OF_MONTH changes here, so the month stays the current one; a stored 31
                // in a 30-day month sets the 30th.
                calendar.set(Calendar.DAY_OF_MONTH, minOf(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
                calendar.set(Calendar.HOUR_OF_DAY, 2)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                if (calendar.timeInMillis <= System.currentTimeMillis()) {
                    // The clamp is redone for the new month: a stored 31 gives the 28th of a
                    // 28-day February; if that is past, add moves it to the 28th of the next month
                    // and the following set moves it to the 31st.
                    calendar.add(Calendar.MONTH, 1)
                    calendar.set(Calendar.DAY_OF_MONTH, minOf(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
                }
            }
        }

        return calendar
    }

    /**
     * 取消自动备份
     */
    fun cancelAutoBackup(context: Context) {
        // Builds the identical PendingIntent so AlarmManager.cancel matches the scheduled alarm;
        // cancelling a token with no alarm set does nothing.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AutoBackupReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
        Log.d("AutoBackupManager", "自动备份闹钟已取消")
    }

    /**
     * 触发立即备份（用于测试）
     */
    fun triggerImmediateBackup(context: Context) {
        Log.d("AutoBackupManager", "触发立即备份测试")
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AutoBackupReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        try {
            // Because it reuses REQUEST_CODE and the same receiver intent, this alarm replaces
            // whatever scheduled alarm was pending; a time of now makes it due at once.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                pendingIntent
            )
        } catch (e: SecurityException) {
            // Only a SecurityException leads to this fallback, which is inexact, so the system may
            // delay delivery.
            Log.w("AutoBackupManager", "没有精确闹钟权限，使用普通闹钟", e)
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                pendingIntent
            )
        }
    }

    /**
     * 立即执行备份（不等待调度）- 同步版本
     * @return true 备份成功，false 备份失败
     */
    fun executeBackupNow(context: Context): Boolean {
        Log.d("AutoBackupManager", "开始执行立即备份(同步)...")
        var result = false
        // 使用 runBlocking 确保同步执行
        kotlinx.coroutines.runBlocking {
            result = executeBackupNowSuspend(context)
        }
        return result
    }

    /**
     * 立即执行备份（不等待调度）- 挂起函数版本
     * 备份流程：
     * 1. 如果用户通过SAF设置了自定义目录，优先使用SAF
     * 2. 使用MediaStore API写入公共Downloads目录（Android 10+）
     * 3. 使用应用私有目录作为兜底
     */
    suspend fun executeBackupNowSuspend(context: Context): Boolean {
        Log.d("AutoBackupManager", "=== 立即备份任务开始执行 ===")
        return withContext(Dispatchers.IO) {
            try {
                // Local-time yyyyMMdd_HHmmss is the form extractTimestampFromBackupName parses and
                // the cleanup filters expect; changing it would alter how pruning orders and finds
                // files.
                val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                val fileName = "auto_backup_$timestamp.zip"
                var success = false
                var location = ""

                // 优先使用用户通过SAF设置的自定义目录
                val dirUriStr = getBackupDirUri(context)
                if (dirUriStr.isNotEmpty()) {
                    Log.d("AutoBackupManager", "尝试SAF目录备份: $dirUriStr")
                    try {
                        val uri = Uri.parse(dirUriStr)
                        val docDir = DocumentFile.fromTreeUri(context, uri)
                        // fromTreeUri gives null, or a non-writable document once the grant is
                        // gone, and then this tier is skipped in favour of MediaStore.
                        if (docDir != null && docDir.canWrite()) {
                            val newFile = docDir.createFile("application/zip", fileName)
                            if (newFile != null) {
                                try {
                                    // If openOutputStream returns null, use never runs, success
                                    // stays false and the finally removes the empty document.
                                    context.contentResolver.openOutputStream(newFile.uri)?.use { outputStream ->
                                        success = DatabaseBackupUtils.backupDatabaseToStream(context, outputStream)
                                    }
                                } finally {
                                    // The finally deletes the partial file both when the backup
                                    // returns false and when it throws; a throw then reaches the
                                    // catch below and the next tier is tried.
                                    if (!success) newFile.delete()
                                }
                                // location is set even after a failed write, but every failure
                                // here leads to another tier that overwrites it.
                                location = "自定义目录(${docDir.name})"
                                // 清理旧备份
                                if (success) cleanupOldBackupsSAF(context, docDir)
                            }
                        } else {
                            Log.w("AutoBackupManager", "SAF目录不可写，降级到MediaStore")
                        }
                    } catch (e: Exception) {
                        Log.e("AutoBackupManager", "SAF目录备份失败: ${e.message}", e)
                    }
                }

                // 如果SAF失败或未设置，使用MediaStore写入公共Downloads目录
                if (!success) {
                    Log.d("AutoBackupManager", "使用MediaStore写入Downloads")
                    try {
                        success = backupToMediaStoreDownloads(context, fileName)
                        location = "Downloads/业务通讯录备份"
                        // 清理旧备份
                        if (success) cleanupOldMediaStoreBackups(context)
                    } catch (e: Exception) {
                        Log.e("AutoBackupManager", "MediaStore备份失败: ${e.message}", e)
                    }
                }

                // 兜底：使用应用私有目录
                if (!success) {
                    Log.d("AutoBackupManager", "使用应用私有目录作为保底")
                    val privateDir = getPrivateBackupDir(context)
                    if (!privateDir.exists()) privateDir.mkdirs()
                    val backupFile = File(privateDir, fileName)
                    success = DatabaseBackupUtils.backupDatabaseToFile(context, backupFile)
                    // 清理旧备份
                    if (success) cleanupOldBackups(privateDir)
                    location = "应用内部目录"
                }

                if (success) {
                    Log.d("AutoBackupManager", "备份成功，位置: $location")
                } else {
                    Log.e("AutoBackupManager", "备份失败")
                }
                // The value of the try block becomes the result of withContext and so of the
                // function.
                success
            } catch (e: Exception) {
                Log.e("AutoBackupManager", "立即备份异常", e)
                false
            }
        }
    }

    /**
     * 使用MediaStore API写入公共Downloads目录
     * 这样文件会出现在用户的Downloads文件夹中
     */
    private suspend fun backupToMediaStoreDownloads(context: Context, fileName: String): Boolean {
        // Switching to IO again makes this function usable from any coroutine context, not only
        // from executeBackupNowSuspend.
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            try {
                // RELATIVE_PATH and MediaStore.Downloads exist only from Android 10, so older
                // versions write straight into the public Downloads subfolder through java.io;
                // both branches use the same folder name, so listing and pruning find the files
                // either way.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    // Android 9及以下，使用旧版本方式
                    val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val backupDir = File(downloadDir, "业务通讯录备份")
                    if (!backupDir.exists()) backupDir.mkdirs()
                    val backupFile = File(backupDir, fileName)
                    return@withContext DatabaseBackupUtils.backupDatabaseToFile(context, backupFile)
                }

                // Android 10+ 使用MediaStore API
                val contentValues = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, "application/zip")
                    // 存放在 Download/业务通讯录备份/ 目录
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/业务通讯录备份")
                }

                val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                val uri = context.contentResolver.insert(collection, contentValues)

                // insert returns null when the provider creates no row, so there is nothing to
                // clean up.
                if (uri == null) {
                    return@withContext false
                }

                context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                    val success = DatabaseBackupUtils.backupDatabaseToStream(context, outputStream)
                    if (!success) {
                        // 备份失败，删除刚插入的记录
                        context.contentResolver.delete(uri, null, null)
                    }
                    return@withContext success
                }
                // Reached when openOutputStream returns null, so no backup was written.
                return@withContext false
            } catch (e: Exception) {
                Log.e("AutoBackupManager", "MediaStore备份失败: ${e.message}", e)
                return@withContext false
            }
        }
    }

    // ========== 精确闹钟权限 ==========

    /**
     * 检查是否有精确闹钟权限
     */
    fun hasExactAlarmPermission(context: Context): Boolean {
        // Below Android 12 exact alarms need no special grant, so true is returned without asking
        // the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            return alarmManager.canScheduleExactAlarms()
        }
        return true

    }

    /**
     * 打开精确闹钟权限设置页面
     */
    fun openExactAlarmSettings(context: Context) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is set because the Context may not be an Activity; failures
            // are only logged.
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("AutoBackupManager", "打开精确闹钟设置失败", e)
        }
    }

    /**
     * 检查是否已忽略电池优化
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The answer concerns only this app's package.
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * 请求忽略电池优化
     */
    fun requestIgnoreBatteryOptimizations(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                // The package: URI makes the system dialog ask about this app alone; if no
                // activity handles the intent, the catch only logs.
                data = Uri.parse("package:${context.packageName}")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("AutoBackupManager", "请求忽略电池优化失败", e)
        }
    }

    // ========== 备份文件管理 ==========

    /**
     * 清理旧的备份文件（应用内部目录，只保留最新的N个）
     */
    private fun cleanupOldBackups(backupDir: File, keepCount: Int = 5) {
        try {
            // Only files named like automatic backups are considered; listFiles returns null when
            // the directory is missing or unreadable, which ends the cleanup.
            val files = backupDir.listFiles { file ->
                file.name.startsWith("auto_backup_") && file.name.endsWith(".zip")
            } ?: return

            if (files.size <= keepCount) return

            // With 7 matching files and keepCount 5, the two with the oldest lastModified are
            // deleted; a failed delete is skipped without logging.
            files.sortedBy { it.lastModified() }
                .take(files.size - keepCount)
                .forEach { file ->
                    if (file.delete()) {
                        Log.d("AutoBackupManager", "删除旧备份: ${file.name}")
                    }
                }
        } catch (e: Exception) {
            Log.e("AutoBackupManager", "清理旧备份失败", e)
        }
    }

    /**
     * 清理SAF目录下的旧备份文件
     */
    private fun cleanupOldBackupsSAF(context: Context, dir: DocumentFile, keepCount: Int = 5) {
        try {
            // A document with a null name fails the == true checks and is never deleted.
            val files = dir.listFiles()
                .filter { it.name?.startsWith("auto_backup_") == true && it.name?.endsWith(".zip") == true }
                .sortedBy { it.lastModified() }
            if (files.size <= keepCount) return
            // Same rule as the private directory: with 8 matches the 3 oldest by lastModified are
            // deleted.
            files.take(files.size - keepCount).forEach { file ->
                if (file.delete()) Log.d("AutoBackupManager", "删除旧SAF备份: ${file.name}")
            }
        } catch (e: Exception) {
            Log.e("AutoBackupManager", "清理SAF旧备份失败", e)
        }
    }

    // ========== SAF 目录 ==========
    /** 获取SAF目录的备份文件列表 */
    fun getSAFBackupFiles(context: Context): List<BackupFileInfo> {
        val dirUriStr = getBackupDirUri(context)
        if (dirUriStr.isEmpty()) return emptyList()
        return try {
            val uri = Uri.parse(dirUriStr)
            val docDir = DocumentFile.fromTreeUri(context, uri) ?: return emptyList()
            // Unlike the cleanup filter, any .zip in the tree is listed, newest first; each uri is
            // a document URI under the tree, which deleteBackupFile recognises by its first path
            // segment.
            docDir.listFiles()
                .filter { it.name?.endsWith(".zip") == true }
                .map { BackupFileInfo(uri = it.uri, name = it.name ?: "", lastModified = it.lastModified()) }
                .sortedByDescending { it.lastModified }
        } catch (e: Exception) {
            Log.e("AutoBackupManager", "获取SAF备份文件列表失败", e)
            emptyList()
        }
    }

    /** 检查SAF目录是否可写 */
    fun isSAFDirWritable(context: Context): Boolean {
        val dirUriStr = getBackupDirUri(context)
        if (dirUriStr.isEmpty()) return false
        return try {
            val uri = Uri.parse(dirUriStr)
            val docDir = DocumentFile.fromTreeUri(context, uri)
            // A null DocumentFile counts as not writable.
            docDir?.canWrite() == true
        } catch (e: Exception) {
            false
        }
    }

    /** 获取当前备份使用的位置描述 */
    fun getCurrentBackupLocation(context: Context): String {
        return when {
            // Mirrors the first tier of executeBackupNowSuspend: SAF is reported only when it is
            // set and writable, otherwise Downloads, even though a run may end in the private
            // fallback.
            hasBackupDirUri(context) && isSAFDirWritable(context) -> "自定义目录(${getBackupDirDisplayName(context)})"
            else -> "Downloads/业务通讯录备份"
        }
    }

    /** 获取MediaStore下的备份文件列表 */
    fun getMediaStoreBackupFiles(context: Context): List<BackupFileInfo> {
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                // Android 9及以下：用文件系统列出目录
                val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val backupDir = File(downloadDir, "业务通讯录备份")
                if (!backupDir.exists()) return emptyList()
                val files = backupDir.listFiles { file ->
                    file.name.startsWith("auto_backup_") && file.name.endsWith(".zip")
                } ?: return emptyList()
                return files.sortedByDescending { it.lastModified() }
                    .map { file ->
                        BackupFileInfo(Uri.fromFile(file), file.name, file.lastModified())
                    }
            }

            // Android 10+ 使用MediaStore API查询
            val collection: Uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.DATE_MODIFIED
            )
            // 查询 Download/业务通讯录备份/ 目录下的文件
            val selection = "${MediaStore.Downloads.RELATIVE_PATH} = ? AND ${MediaStore.Downloads.DISPLAY_NAME} LIKE ?"
            val selectionArgs = arrayOf(
                Environment.DIRECTORY_DOWNLOADS + "/业务通讯录备份/",
                "auto_backup_%.zip"
            )
            // Newest first, so callers get the same order as the pre-Android-10 branch.
            val sortOrder = "${MediaStore.Downloads.DATE_MODIFIED} DESC"

            val result = mutableListOf<BackupFileInfo>()
            context.contentResolver.query(
                collection,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED)
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idCol)
                    val name = cursor.getString(nameCol)
                    // DATE_MODIFIED is in seconds; multiplying by 1000 gives milliseconds like
                    // File.lastModified, e.g. 1,000 s becomes 1,000,000 ms.
                    val dateModified = cursor.getLong(dateCol) * 1000 // 转毫秒
                    // Appends the row id to the collection URI, giving the content URI that
                    // deleteBackupFile and the pruning pass to ContentResolver.delete.
                    val uri = ContentUris.withAppendedId(collection, id)
                    result.add(BackupFileInfo(uri, name, dateModified))
                }
            }
            return result
        } catch (e: Exception) {
            Log.e("AutoBackupManager", "获取MediaStore备份文件列表失败", e)
            return emptyList()
        }
    }

    /** 删除备份文件列表中的一个文件（SAF 目录、MediaStore 或 Android 9 及以下的文件） */
    fun deleteBackupFile(context: Context, uri: Uri): Boolean {
        return try {
            when {
                // A file URI without a path returns false from the whole function through the
                // elvis return.
                uri.scheme == "file" -> File(uri.path ?: return false).delete()
                // getSAFBackupFiles lists documents of the chosen tree: tree/<id>/document/<id>
                uri.pathSegments.firstOrNull() == "tree" -> DocumentsContract.deleteDocument(context.contentResolver, uri)
                else -> context.contentResolver.delete(uri, null, null) > 0
            }
        } catch (e: Exception) {
            Log.e("AutoBackupManager", "删除备份文件失败: $uri", e)
            false
        }
    }

    /** 清理MediaStore下的旧备份文件（保留最新的N个） */
    private fun cleanupOldMediaStoreBackups(context: Context, keepCount: Int = 5) {
        try {
            // Reuses the listing, so only backup-named files in the backup subfolder are
            // candidates.
            val files = getMediaStoreBackupFiles(context)
            Log.d("AutoBackupManager", "备份文件总数: ${files.size}, 保留数量: $keepCount")
            if (files.size <= keepCount) return
            
            // 优先按文件名中的时间戳排序，无法解析时使用文件修改时间
            val sorted = files.sortedByDescending { info ->
                val ts = extractTimestampFromBackupName(info.name)
                ts ?: info.lastModified
            }
            Log.d("AutoBackupManager", "排序后文件列表: ${sorted.joinToString(", ") { it.name }}")
            // 删除超出保留数量的旧文件
            val toDelete = sorted.drop(keepCount)
            Log.d("AutoBackupManager", "需要删除的文件数量: ${toDelete.size}")
            toDelete.forEach { info ->
                try {
                    context.contentResolver.delete(info.uri, null, null)
                    Log.d("AutoBackupManager", "删除旧MediaStore备份: ${info.name}")
                } catch (e: Exception) {
                    Log.w("AutoBackupManager", "删除旧备份失败: ${info.name}", e)
                }
            }
        } catch (e: Exception) {
            Log.e("AutoBackupManager", "清理MediaStore旧备份失败", e)
        }
    }

    /**
     * 从备份文件名提取时间戳（格式：auto_backup_yyyyMMdd_HHmmss.zip）
     * @return 时间戳（毫秒），解析失败返回null
     */
    internal fun extractTimestampFromBackupName(name: String): Long? {
        // matchEntire requires the whole name to match, so a name with any extra suffix returns
        // null and the caller falls back to lastModified.
        val pattern = "auto_backup_(\\d{8})_(\\d{6})\\.zip".toRegex()
        val match = pattern.matchEntire(name) ?: return null
        val datePart = match.groupValues[1] // yyyyMMdd
        val timePart = match.groupValues[2] // HHmmss
        return try {
            val year = datePart.substring(0, 4).toInt()
            // Calendar months are 0-based, so the digits 03 become 2.
            val month = datePart.substring(4, 6).toInt() - 1
            val day = datePart.substring(6, 8).toInt()
            val hour = timePart.substring(0, 2).toInt()
            val minute = timePart.substring(2, 4).toInt()
            val second = timePart.substring(4, 6).toInt()
            // The fields are read as UTC; the result is only used to order names relative to each
            // other in cleanupOldMediaStoreBackups.
            val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
            cal.set(year, month, day, hour, minute, second)
            cal.timeInMillis
        } catch (e: Exception) {
            null
        }
    }

    /** 释放 SAF 目录权限（取消授权） */
    fun clearBackupDirUri(context: Context) {
        val uriStr = getBackupDirUri(context)
        if (uriStr.isNotEmpty()) {
            try {
                val uri = Uri.parse(uriStr)
                // Releases the persisted read and write grants on the tree; if no such grant is
                // held the call throws and the warning is logged.
                context.contentResolver.releasePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (e: Exception) {
                Log.w("AutoBackupManager", "释放SAF权限失败", e)
            }
        }
        // The preference is removed even when releasing failed, so later runs go straight to the
        // MediaStore tier.
        getPrefs(context).edit().remove(KEY_BACKUP_DIR_URI).apply()
    }

    /**
     * One request code for every PendingIntent in this object; changing it would leave an alarm
     * set under the old code out of reach of cancelAutoBackup.
     */
    const val REQUEST_CODE = 1001

    internal const val WORK_NAME = "auto_database_backup"
}
