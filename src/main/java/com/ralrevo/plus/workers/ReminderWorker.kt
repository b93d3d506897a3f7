/*
 * A WorkManager CoroutineWorker that finds contact follow-ups whose reminder is active, not yet
 * fired and due by now, updates each row according to its reminder type, and posts one
 * high-priority notification per due row. Type 1 is one-shot and is marked reminded. For the
 * repeating types 2 to 5, calculateNextReminderTime gives the next time. A future result moves
 * reminderDate forward, clears isReminded and schedules an exact alarm through ReminderScheduler.
 * A zero or past result ends the series by marking the row reminded. Any exception makes the whole
 * run return Result.retry(). showNotification creates the channel each time and uses a per-contact
 * code as both the PendingIntent request code and the notification id.
 */
package com.ralrevo.plus.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.ralrevo.plus.MainActivity
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpObx
import com.ralrevo.plus.data.model.FollowUpObx_
import com.ralrevo.plus.utils.ReminderScheduler

import io.objectbox.Box

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar

/**
 * 跟进提醒检查工作
 * 检查已启用且提醒时间已到的跟进记录，发送提醒通知
 */
class ReminderWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * The FollowUp copy is made before any row change, so the notification and the recurrence math
     * read the values as they were when the row came due.
     */
    override suspend fun doWork(): Result {
        return try {
            val boxStore = ObjectBoxDatabase.getInstance(applicationContext)
            val followUpBox: Box<FollowUpObx> = boxStore.boxFor(FollowUpObx::class.java)
            val contactBox: Box<ContactObx> = boxStore.boxFor(ContactObx::class.java)
            
            // 获取所有提醒时间已到的记录
            // 只处理启用的提醒（isActiveReminder = true）
            val currentTime = System.currentTimeMillis()
            // A row is due when it is active, not yet reminded, and its reminderDate is at or
            // before currentTime.
            val dueFollowUps = followUpBox.query()
                .equal(FollowUpObx_.isActiveReminder, true)  // 只处理启用的提醒
                .equal(FollowUpObx_.isReminded, false)
                .lessOrEqual(FollowUpObx_.reminderDate, currentTime)
                .build()
                .find()
            
            // 发送通知并处理后续逻辑
            dueFollowUps.forEach { followUpObx ->
                // 转换为 FollowUp 数据类
                val followUp = FollowUp(
                    id = followUpObx.id.toInt(),
                    contactId = followUpObx.contactId.toInt(),
                    systemContactId = followUpObx.systemContactId,
                    content = followUpObx.content,
                    followDate = followUpObx.followDate,
                    reminderDate = followUpObx.reminderDate,
                    isReminded = followUpObx.isReminded,
                    reminderType = followUpObx.reminderType,
                    reminderInterval = followUpObx.reminderInterval,
                    reminderIntervalUnit = followUpObx.reminderIntervalUnit,
                    reminderWeekDay = followUpObx.reminderWeekDay,
                    reminderWeekDays = followUpObx.reminderWeekDays,
                    reminderMonthDay = followUpObx.reminderMonthDay,
                    reminderMonthDays = followUpObx.reminderMonthDays,
                    reminderYearMonth = followUpObx.reminderYearMonth,
                    reminderYearDay = followUpObx.reminderYearDay,
                    reminderTime = followUpObx.reminderTime,
                    isActiveReminder = followUpObx.isActiveReminder
                )
                
                // A missing contact falls back to a fixed placeholder name.
                val contactObx = contactBox.get(followUpObx.contactId)
                val contactName = contactObx?.name ?: "联系人"
                
                // 根据提醒类型更新提醒状态
                when {
                    // Type 1 is one-shot; setting isReminded stops the due query from matching the
                    // row again.
                    followUp.reminderType == 1 -> {
                        // 标记为已提醒
                        followUpBox.put(followUpObx.apply {
                            isReminded = true
                        })
                    }
                    // Types 2 to 5 repeat, and each gets its next time from
                    // calculateNextReminderTime.
                    followUp.reminderType == 2 || followUp.reminderType == 3 || 
                    followUp.reminderType == 4 || followUp.reminderType == 5 -> {
                        // 周期提醒：计算下次提醒时间
                        val next = calculateNextReminderTime(followUp)
                        
                        // 0 means the row's data could not produce a time, so the series ends as
                        // reminded.
                        if (next > 0) {
                            // 更新下次提醒时间
                            // 只有当下次提醒时间晚于当前时间时才更新
                            if (next > System.currentTimeMillis()) {
                                // Moving reminderDate forward and clearing isReminded lets a later
                                // run pick the row up again at the new time.
                                followUpBox.put(followUpObx.apply {
                                    this.reminderDate = next
                                    isReminded = false
                                })
                                
                                // 重新调度系统精确提醒
                                ReminderScheduler.scheduleExactReminder(applicationContext, followUp)
                            } else {
                                // 如果计算出的下次提醒时间不在未来，标记为已提醒
                                followUpBox.put(followUpObx.apply {
                                    // A next time that is not after now also ends the series, for
                                    // example when an iteration cap stopped the loop early.
                                    isReminded = true
                                })
                            }
                        } else {
                            // 无法计算下次提醒时间，标记为已提醒
                            followUpBox.put(followUpObx.apply {
                                isReminded = true
                            })
                        }
                    }
                    else -> {
                        // 未知提醒类型：标记为已提醒
                        followUpBox.put(followUpObx.apply {
                            // Marking unknown types as reminded stops them from being found again
                            // on every run.
                            isReminded = true
                        })
                    }
                }
                
                // 发送通知（显示本次的提醒时间）
                val displayTime = followUp.reminderDate?.let { reminderDate ->
                    val dateTime = LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(reminderDate),
                        ZoneId.systemDefault()
                    )
                    // Shows the month, day and 24-hour time of the occurrence that came due; a
                    // null reminderDate gives an empty string.
                    dateTime.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
                } ?: ""
                
                // Posted after the row update, so each due row yields one notification per run.
                showNotification(
                    followUp.contactId,
                    contactName,
                    followUp.content,
                    displayTime
                )
            }
            
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception retries the whole run. Rows already written in this run keep their new
            // state, so they are only due again if their new time has passed.
            Result.retry()
        }
    }
    
    private fun showNotification(
        contactId: Int,
        contactName: String,
        content: String?,
        reminderTime: String
    ) {
        // If the manager is null, the null-checked calls below post no channel and no
        // notification.
        val notificationManager = applicationContext.getSystemService(NotificationManager::class.java)

        // 创建通知渠道（Android 8.0+）
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Re-creating an existing channel id changes nothing, so this call on every
            // notification keeps any settings the user has changed.
            val channel = NotificationChannel(
                "reminder_channel",
                "跟进提醒",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "跟进联系人提醒通知"
                enableLights(true)
                enableVibration(true)
            }
            notificationManager?.createNotificationChannel(channel)
        }

        // 创建跳转到联系人详情的 Intent
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // 在新任务中打开，并清空原有任务栈
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // The extras carry the contact id and a marker that the launch came from this
            // notification.
            putExtra("openContactId", contactId)
            putExtra("fromReminderNotification", true)
        }
        // One code per contact: contact 12 gets 40012. The same code is the PendingIntent request
        // code and the notification id. A newer reminder for the same contact therefore replaces
        // the earlier notification, and with FLAG_UPDATE_CURRENT also its extras.
        val requestCode = 40000 + contactId
        
        // 使用 PendingIntent 跳转
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 获取默认通知音
        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // 构建通知：带通知音和振动
        val notification = NotificationCompat.Builder(applicationContext, "reminder_channel")
            .setSmallIcon(com.ralrevo.plus.R.drawable.ic_launcher_foreground)
            .setContentTitle("跟进提醒：$contactName")
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText("${content}\n提醒时间：$reminderTime"))
            // 设置为高优先级
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            // 设置通知音
            .setSound(notificationSound)
            // 设置振动模式：延迟0ms，振动500ms，停止200ms，再振动500ms
            .setVibrate(longArrayOf(0, 500, 200, 500))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        notificationManager?.notify(requestCode, notification)
    }
    
    /**
     * 计算下次提醒时间
     */
    private fun calculateNextReminderTime(followUp: FollowUp): Long {
        // Returns an epoch-millisecond time, or 0 when the data cannot produce one.
        val currentTime = System.currentTimeMillis()
        // A null reminderDate returns 0 for every type, including the weekly, monthly and yearly
        // ones that do not otherwise use it.
        val baseTime = followUp.reminderDate ?: return 0
        
        return when (followUp.reminderType) {
            // Type 2 steps forward from the stored time until it passes now. Depending on the
            // unit, each step is a number of months, a number of years, or a raw amount added to
            // the timestamp.
            2 -> {
                // 按间隔重复：从基础时间开始累加间隔，直到超过当前时间
                // reminderInterval 取绝对值计算
                val interval = followUp.reminderInterval ?: return 0
                val unit = followUp.reminderIntervalUnit
                if (unit == "月") {
                    // 使用绝对值计算月数
                    val intervalValue = kotlin.math.abs(interval).toInt().coerceAtLeast(1)
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = baseTime
                    // 从基础时间开始，每次增加intervalValue个月，直到超过当前时间
                    var iterations = 0
                    val maxIterations = 10000
                    // The cap of 10000 steps can stop the loop while the time is still not after
                    // now; the caller then ends the series.
                    while (calendar.timeInMillis <= currentTime && iterations < maxIterations) {
                        calendar.add(Calendar.MONTH, intervalValue)
                        iterations++
                    }
                    calendar.timeInMillis
                } else if (unit == "年") {
                    // 间隔绝对值除以2作为年数，至少1年
                    val intervalValue = kotlin.math.abs(interval).toInt()
                    // Example: interval 6 steps 3 years; interval 1 gives 0, which is raised to 1.
                    val intervalYears = (intervalValue / 2).coerceAtLeast(1)
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = baseTime
                    var iterations = 0
                    val maxIterations = 10000
                    while (calendar.timeInMillis <= currentTime && iterations < maxIterations) {
                        calendar.add(Calendar.YEAR, intervalYears)
                        iterations++
                    }
                    calendar.timeInMillis
                } else {
                    // 其他单位：直接按间隔值累加
                    if (interval <= 0) return 0
                    // Example: base 1000, interval 300 and now 1800 step to 1300, 1600 and 1900,
                    // and 1900 is returned. The loop is capped at 100000 steps.
                    var nextTime = baseTime
                    var iterations = 0
                    val maxIterations = 100000
                    while (nextTime <= currentTime && iterations < maxIterations) {
                        nextTime += interval
                        iterations++
                    }
                    nextTime
                }
            }
            // Type 3 ignores the stored time and counts from today.
            3 -> {
                // 每周
                val weekDays = followUp.reminderWeekDays ?: return 0
                val timeStr = followUp.reminderTime ?: return 0
                val timeParts = timeStr.split(":")
                // reminderTime must split into exactly two colon-separated integers; anything else
                // returns 0.
                if (timeParts.size != 2) return 0
                val hour = timeParts[0].toIntOrNull() ?: return 0
                val minute = timeParts[1].toIntOrNull() ?: return 0
                
                // Non-numeric entries are dropped, so "1, 3,x" becomes 1 and 3; if nothing is
                // left, 0 is returned.
                val selectedDays = weekDays.split(",").mapNotNull { it.trim().toIntOrNull() }
                if (selectedDays.isEmpty()) return 0
                
                // 从当前时间开始计算（Calendar.DAY_OF_WEEK: 1=Sunday, 2=Monday, ..., 7=Saturday）
                // 应用内部格式：1=周一, 2=周二, ..., 7=周日
                val currentCalendar = Calendar.getInstance()
                val currentDayOfWeek = currentCalendar.get(Calendar.DAY_OF_WEEK)
                
                // 找到下一个选中的星期（从明天开始）
                var daysToAdd = Int.MAX_VALUE
                for (day in selectedDays) {
                    // 将应用内部格式转换为 Calendar 格式
                    // day=1是周一 → Calendar.MONDAY=2, day=2是周二 → Calendar.TUESDAY=3, ...
                    // day=7是周日 → Calendar.SUNDAY=1
                    val targetCalendarDay = when (day) {
                        1 -> Calendar.MONDAY
                        2 -> Calendar.TUESDAY
                        3 -> Calendar.WEDNESDAY
                        4 -> Calendar.THURSDAY
                        5 -> Calendar.FRIDAY
                        6 -> Calendar.SATURDAY
                        7 -> Calendar.SUNDAY
                        else -> continue
                    }
                    
                    // 计算从今天到目标日期的天数
                    val days = if (targetCalendarDay > currentDayOfWeek) {
                        targetCalendarDay - currentDayOfWeek
                    } else {
                        // The result is always between 1 and 7, so today's weekday is never
                        // chosen. Example: on Wednesday (4), Monday (2) gives 7 - 4 + 2 = 5 days,
                        // and Wednesday gives 7.
                        7 - currentDayOfWeek + targetCalendarDay
                    }
                    
                    if (days > 0 && days < daysToAdd) {
                        daysToAdd = days
                    }
                }
                
                // Only reached when every entry lies outside 1 to 7.
                if (daysToAdd == Int.MAX_VALUE) return 0
                
                // 计算下次提醒时间
                currentCalendar.add(Calendar.DAY_OF_YEAR, daysToAdd)
                // The time of day is set after the date is moved, with seconds and milliseconds
                // zeroed.
                currentCalendar.set(Calendar.HOUR_OF_DAY, hour)
                currentCalendar.set(Calendar.MINUTE, minute)
                currentCalendar.set(Calendar.SECOND, 0)
                currentCalendar.set(Calendar.MILLISECOND, 0)
                currentCalendar.timeInMillis
            }
            // Type 4 also counts from today and never picks today itself.
            4 -> {
                // 每月
                val monthDays = followUp.reminderMonthDays ?: return 0
                val timeStr = followUp.reminderTime ?: return 0
                val timeParts = timeStr.split(":")
                if (timeParts.size != 2) return 0
                val hour = timeParts[0].toIntOrNull() ?: return 0
                val minute = timeParts[1].toIntOrNull() ?: return 0
                
                val selectedDays = monthDays.split(",").mapNotNull { it.trim().toIntOrNull() }
                if (selectedDays.isEmpty()) return 0
                
                // 从当前时间开始计算
                val currentCalendar = Calendar.getInstance()
                val currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH)
                
                // 找到下一个选中的日期（从明天开始）
                // 规则：从明天开始，找到比今天大的最小日期；如果都比今天小，找下个月最小日期
                val futureDays = selectedDays.map { minOf(it, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) }.filter { it > currentDay }
                // Days above this month's length are capped to it before comparing. Example: in a
                // 30-day month on the 15th, the selection 10, 20, 31 becomes 10, 20, 30 and gives
                // the 20th. On the 30th none is later, so the 10th of the next month is used.
                val targetDay = if (futureDays.isNotEmpty()) {
                    futureDays.minOrNull() ?: return 0
                } else {
                    // 所有选中的日期都不大于今天，找下个月的最小日期
                    currentCalendar.add(Calendar.MONTH, 1)
                    // The month is advanced before DAY_OF_MONTH is set, so the smallest day falls
                    // in next month, or on its last day when next month is shorter.
                    minOf(selectedDays.minOrNull() ?: return 0, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                }
                
                // 设置日期和时间
                currentCalendar.set(Calendar.DAY_OF_MONTH, targetDay)
                currentCalendar.set(Calendar.HOUR_OF_DAY, hour)
                currentCalendar.set(Calendar.MINUTE, minute)
                currentCalendar.set(Calendar.SECOND, 0)
                currentCalendar.set(Calendar.MILLISECOND, 0)
                
                currentCalendar.timeInMillis
            }
            // Type 5 places the stored month and day in the current year first.
            5 -> {
                // 每年
                val yearMonth = followUp.reminderYearMonth ?: return 0
                val yearDay = followUp.reminderYearDay ?: return 0
                val timeStr = followUp.reminderTime ?: return 0
                val timeParts = timeStr.split(":")
                if (timeParts.size != 2) return 0
                val hour = timeParts[0].toIntOrNull() ?: return 0
                val minute = timeParts[1].toIntOrNull() ?: return 0
                
                val calendar = Calendar.getInstance()
                // Stored months 1 to 12 map to Calendar's 0 to 11.
                calendar.set(Calendar.MONTH, yearMonth - 1)  // Calendar.MONTH 是 0-indexed
                calendar.set(Calendar.DAY_OF_MONTH, yearDay)
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                
                // 如果今年的日期已经过了，就设置为明年
                if (calendar.timeInMillis <= currentTime) {
                    // Example: if this year's date and time are at or before now, the reminder
                    // moves to the same date next year.
                    calendar.add(Calendar.YEAR, 1)
                }
                
                calendar.timeInMillis
            }
            else -> 0
        }
    }
}
