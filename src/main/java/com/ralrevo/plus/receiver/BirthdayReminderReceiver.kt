/*
 * Turns a birthday alarm broadcast into a high-priority notification. onReceive reads the contact
 * extras and ignores intents that carry no contactId. showBirthdayNotification then ensures the
 * channel exists, picks wording from advanceDays, and attaches a tap intent that opens
 * MainActivity with the contact id.
 */
package com.ralrevo.plus.receiver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.ralrevo.plus.MainActivity
import com.ralrevo.plus.R

/**
 * 生日提醒广播接收器
 *
 * 当系统Alarm触发时，此Receiver被调用：
 * 1. 显示通知栏提醒
 * 2. 记录日志
 */
class BirthdayReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // -1 marks a missing contactId; such broadcasts are dropped before any notification is
        // shown.
        val contactId = intent.getIntExtra("contactId", -1)
        val contactName = intent.getStringExtra("contactName") ?: "联系人"
        val birthday = intent.getStringExtra("birthday") ?: ""
        // A missing advanceDays defaults to 0, which selects the "today" wording.
        val advanceDays = intent.getIntExtra("advanceDays", 0)

        if (contactId == -1) return

        // 获取 PendingResult
        val pendingResult = goAsync()

        Log.d("BirthdayReminder", "收到生日提醒: contactId=$contactId, name=$contactName, birthday=$birthday, advanceDays=$advanceDays")

        // 显示通知
        showBirthdayNotification(context, contactId, contactName, birthday, advanceDays)
        // 完成异步操作
        pendingResult.finish()
    }

    private fun showBirthdayNotification(
        context: Context,
        contactId: Int,
        contactName: String,
        birthday: String,
        advanceDays: Int = 0
    ) {
        // getSystemService can return null, hence the safe calls on every use below.
        val notificationManager =
            context.getSystemService(NotificationManager::class.java)

        // 创建通知渠道（Android 8.0+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is harmless. Android keeps the user's
            // existing settings for it, so calling this on every alarm is fine.
            val channel = NotificationChannel(
                "birthday_channel",
                "生日提醒",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "联系人生日提醒通知"
                enableLights(true)
                enableVibration(true)
            }
            notificationManager?.createNotificationChannel(channel)
        }

        // 根据提前天数计算显示内容
        val title: String
        val text: String
        val bigText: String

        // The title is the same in both branches; only the body changes. For example, advanceDays
        // = 3 gives text starting "3 天后是", and the expanded text also adds the stored birthday
        // string.
        if (advanceDays == 0) {
            title = "🎂 生日提醒：$contactName"
            text = "今天是 $contactName 的生日，别忘了送上祝福！"
            bigText = "今天是 $contactName 的生日（$birthday）\n别忘了送上祝福！"
        } else {
            title = "🎂 生日提醒：$contactName"
            text = "${advanceDays} 天后是 $contactName 的生日，提前准备祝福吧！"
            bigText = "${advanceDays} 天后是 $contactName 的生日（$birthday）\n提前准备祝福吧！"
        }

        // 点击通知打开联系人详情
        // 使用 contactId + 20000 作为 PendingIntent 请求码和通知 ID
        val requestCode = contactId + 20000
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed because the activity is started from a receiver context.
            // CLEAR_TOP reuses an existing MainActivity and clears the activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("openContactId", contactId)
            // 标记：从生日通知点击进来
            putExtra("fromBirthdayNotification", true)
        }
        // The request code and the notification id are both contactId + 20000, so contact 42 uses
        // 20042. A later reminder for the same contact replaces its notification, and
        // FLAG_UPDATE_CURRENT refreshes the extras. FLAG_IMMUTABLE is required when targeting
        // Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On Android 8.0+ the channel's settings decide sound and vibration. The builder's sound,
        // vibration pattern and priority apply only on older versions.
        val soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // 构建通知
        val notification = NotificationCompat.Builder(context, "birthday_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 500, 200, 500))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // 显示通知
        notificationManager?.notify(requestCode, notification)
        Log.d("BirthdayReminder", "生日通知发送成功: contactId=$contactId")
    }
}
