package com.ralrevo.plus.service

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.ralrevo.plus.utils.AutoBackupManager
import com.ralrevo.plus.utils.AutoBackupWorker

/**
 * 自动备份执行入口：闹钟广播到达后由 AutoBackupReceiver 调用。
 * 备份在 AutoBackupWorker 中执行（备份后重新调度下一次闹钟），广播接收器本身不做耗时操作。
 */
object AutoBackupService {
    /** KEEP: a backup already queued or running is not started a second time. */
    fun start(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            AutoBackupManager.WORK_NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AutoBackupWorker>().build()
        )
    }
}
