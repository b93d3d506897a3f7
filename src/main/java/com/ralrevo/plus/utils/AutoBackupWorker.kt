/*
 * Runs one background backup pass on the IO dispatcher through AutoBackupManager when the setting
 * is on. After a successful pass it schedules the next run, so the backup repeats as a chain of
 * single jobs. A failed pass or any exception returns failure, which ends the chain. A disabled
 * setting returns success without rescheduling.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自动备份工作器
 * 在后台执行备份任务
 */
class AutoBackupWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): ListenableWorker.Result = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "========== 开始自动备份 ==========")
            
            // 检查备份是否启用
            if (!AutoBackupManager.isAutoBackupEnabled(applicationContext)) {
                Log.w(TAG, "自动备份已禁用")
                // Success here rather than failure keeps WorkManager from treating a switched-off
                // backup as an error.
                return@withContext ListenableWorker.Result.success()
            }
            
            // 执行备份
            val success = AutoBackupManager.executeBackupNow(applicationContext)
            
            if (success) {
                Log.d(TAG, " 自动备份成功")
                // 备份成功后，重新调度下一次备份
                if (AutoBackupManager.isAutoBackupEnabled(applicationContext)) {
                    Log.d(TAG, "重新调度下次备份")
                    AutoBackupManager.scheduleAutoBackup(applicationContext)
                }
                ListenableWorker.Result.success()
            } else {
                Log.e(TAG, " 自动备份失败")
                // No next run is scheduled on this path, so a failure stops further automatic
                // backups until something schedules them again.
                ListenableWorker.Result.failure()
            }
        } catch (e: Exception) {
            Log.e(TAG, "自动备份异常", e)
            ListenableWorker.Result.failure()
        }
    }

    companion object {
        private const val TAG = "AutoBackupWorker"
    }
}
