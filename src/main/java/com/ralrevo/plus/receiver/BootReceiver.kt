package com.ralrevo.plus.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.ralrevo.plus.utils.AutoBackupManager
import com.ralrevo.plus.utils.BirthdayReminderScheduler
import com.ralrevo.plus.utils.NoteReminderScheduler
import com.ralrevo.plus.utils.ReminderScheduler

import kotlin.concurrent.thread

/**
 * 开机重启广播接收器
 * 
 * 当设备重启后，AlarmManager 的所有定时任务会被清除，
 * 此 Receiver 负责重新注册：
 * 1. 待办提醒（ReminderScheduler）
 * 2. 复通知提醒（NoteReminderScheduler）
 * 3. 生日提醒（BirthdayReminderScheduler）
 * 4. 自动备份闹钟（AutoBackupManager）
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d(TAG, "收到开机完成广播")

            // 使用 goAsync() 延长 BroadcastReceiver 的存活时间
            val pendingResult = goAsync()
            // The work runs off the main thread so onReceive returns at once. The pending result
            // keeps the broadcast active until finish is called.
            thread(name = "boot-restore-alarms") {
                // All steps share one try block. If an earlier step throws, for example
                // rescheduleAllReminders, the note and birthday reminders after it are not
                // restored on this boot.
                try {
                    // 1. 重新调度自动备份闹钟
                    if (AutoBackupManager.isAutoBackupEnabled(context)) {
                        Log.d(TAG, "自动备份已启用，重新调度任务")
                        AutoBackupManager.scheduleAutoBackup(context)
                    } else {
                        Log.d(TAG, "自动备份未启用，跳过调度")
                    }

                    // 2. 重新调度所有待办提醒、复通知、生日提醒
                    ReminderScheduler.rescheduleAllReminders(context)
                    NoteReminderScheduler.rescheduleAllNoteReminders(context)
                    BirthdayReminderScheduler.rescheduleAllBirthdays(context)
                } catch (e: Exception) {
                    Log.e(TAG, "开机恢复提醒闹钟失败: ${e.message}", e)
                } finally {
                    // 必须调用 finish() 释放 PendingResult
                    pendingResult.finish()
                }
            }
        }
    }
}
