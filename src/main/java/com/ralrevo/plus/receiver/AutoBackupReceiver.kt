/*
 * Handles the auto-backup alarm broadcast. It logs the trigger time, then checks the enabled flag
 * in AutoBackupManager, and only when the flag is on does it hand the backup work to
 * AutoBackupService.
 */
package com.ralrevo.plus.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.ralrevo.plus.service.AutoBackupService
import com.ralrevo.plus.utils.AutoBackupManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 自动备份闹钟接收器
 * 
 * - 检查自动备份是否启用
 * - 如果启用，启动 AutoBackupService 执行备份
 */
class AutoBackupReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "AutoBackupReceiver"
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "========== 收到自动备份闹钟触发 ==========")
        Log.d(TAG, "Intent action: ${intent.action}")
        Log.d(TAG, "当前时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
        
        // The flag is read when the alarm fires, so an alarm that fires after auto-backup has been
        // turned off does no backup.
        if (!AutoBackupManager.isAutoBackupEnabled(context)) {
            Log.w(TAG, "自动备份已禁用，取消执行")
            return
        }
        
        // 启动Service执行备份
        AutoBackupService.start(context)
    }
}
