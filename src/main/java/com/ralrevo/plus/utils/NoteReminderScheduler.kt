/*
 * Turns stored note reminders and follow-up reminders into exact wake-up alarms for
 * ReminderReceiver, and removes them again. Each public schedule call first checks whether the
 * record is active and still due. It then dispatches on reminderType (1 single, 2 interval, 3
 * weekly, 4 monthly, 5 yearly) to a helper that computes the next trigger time after now, writes
 * that time back to the ObjectBox record, and only then builds the PendingIntent and sets the
 * alarm. Note alarms and follow-up alarms share one receiver and are kept apart by request code,
 * so every cancel path must rebuild the PendingIntent with the same code.
 * rescheduleAllNoteReminders replays every active stored record through the same schedule calls.
 */
package com.ralrevo.plus.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.AlarmManagerCompat
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.FollowUpObx
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpObx
import com.ralrevo.plus.data.model.NoteFollowUpObx_
import com.ralrevo.plus.data.model.NoteReminder
import com.ralrevo.plus.data.model.NoteReminderObx
import com.ralrevo.plus.data.model.NoteReminderObx_
import com.ralrevo.plus.receiver.ReminderReceiver
import java.util.Calendar

/**
 * 笔记提醒调度器
 * 负责设置和管理笔记提醒
 */
object NoteReminderScheduler {

    /**
     * 检查应用是否可以设置精确闹钟（Android 12+）
     * @param context 上下文
     * @return true 如果可以设置精确闹钟，false 否则
     */
    fun canScheduleExactAlarms(context: Context): Boolean {
        // Below Android 12 (API level S) there is no exact-alarm permission to ask for, so the
        // method returns true. On 12 and later it asks AlarmManager directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.canScheduleExactAlarms()
            } catch (e: Exception) {
                // A failure while asking is treated as allowed, so callers go on to schedule.
                // setAlarm and setFollowUpAlarm still check again before setting anything.
                true // 如果检查失败，假设可以设置（向后兼容）
            }
        }
        return true // Android 12 以下版本不需要检查
    }

    /**
     * 设置笔记提醒
     * @param context 上下文
     * @param reminder 提醒记录
     */
    fun scheduleNoteReminder(context: Context, reminder: NoteReminder) {
        // Any exception thrown while computing or setting the alarm is caught and logged below.
        // Callers never see it, and the reminder is just left unscheduled.
        try {
            // An inactive reminder has its pending alarm removed rather than simply skipped.
            // Turning the flag off and calling this is therefore enough to silence it.
            if (!reminder.isActiveReminder) {
                // 如果提醒已失效，取消闹钟
                cancelNoteReminderById(context, reminder.id)
                return
            }

            // 如果已提醒且是单次提醒，不再设置闹钟
            if (reminder.isReminded && reminder.reminderType == 1) {
                // Repeating types 2–5 keep going after they have fired, because isReminded alone
                // does not stop them. Only type 1 ends here.
                return
            }

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // 提醒类型：0=无，1=单次，2=间隔，3=每周，4=每月，5=每年
            when (reminder.reminderType) {
                // Type 0 means no reminder and is cancelled like an inactive one. A type outside
                // 0–5 matches no branch, so the call does nothing.
                0 -> cancelNoteReminderById(context, reminder.id)
                1 -> scheduleSingleReminder(context, alarmManager, reminder)
                2 -> scheduleIntervalReminder(context, alarmManager, reminder)
                3 -> scheduleWeeklyReminder(context, alarmManager, reminder)
                4 -> scheduleMonthlyReminder(context, alarmManager, reminder)
                5 -> scheduleYearlyReminder(context, alarmManager, reminder)
            }
        } catch (e: SecurityException) {
            // 捕获权限异常
            android.util.Log.e("NoteReminderScheduler", " 缺少闹钟权限：${e.message}", e)
            // 不抛出异常，让应用继续运行
        } catch (e: Exception) {
            // 捕获其他异常，避免应用崩溃
            android.util.Log.e("NoteReminderScheduler", " 设置闹钟失败：${e.message}", e)
            e.printStackTrace()
        }
    }

    /**
     * 设置单次提醒
     */
    private fun scheduleSingleReminder(
        context: Context,
        alarmManager: AlarmManager,
        reminder: NoteReminder
    ) {
        // A single reminder without a date returns without touching any alarm already set under
        // this id.
        val reminderDate = reminder.reminderDate ?: return
        val currentTime = System.currentTimeMillis()

        // 如果提醒时间已过，不设置闹钟
        if (reminderDate < currentTime) {
            // A time already past is not fired late; the reminder is only logged and skipped.
            android.util.Log.w("NoteReminderScheduler", "提醒时间已过，跳过：noteId=${reminder.noteId}")
            return
        }

        // Single reminders are set as non-repeating, so no intervalMillis extra is added and
        // nothing is written back to the database.
        setAlarm(context, alarmManager, reminder.noteId, reminder.id, reminderDate, false)
    }

    /**
     * 设置间隔提醒
     * 设置下一次提醒时间，并更新数据库中的提醒时间
     */
    private fun scheduleIntervalReminder(
        context: Context,
        alarmManager: AlarmManager,
        reminder: NoteReminder
    ) {
        // Without an interval or a start date there is nothing to advance, so the method returns
        // and the stored date stays unchanged.
        val interval = reminder.reminderInterval ?: return
        // The unit string decides the arithmetic. Month and year units go through Calendar. Any
        // other value, null included, treats interval as milliseconds added straight to the
        // timestamp.
        val intervalUnit = reminder.reminderIntervalUnit
        var reminderDate = reminder.reminderDate ?: return

        // 如果提醒时间已过，调整时间到下一个周期
        if (intervalUnit == "月") {
            // 月：按月添加，确保日期在有效范围内
            val monthsToAdd = Math.abs(interval).toInt().coerceAtLeast(1)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = reminderDate
            // The start date's day is kept apart because clamping changes the calendar's day.
            // Starting on the 31st, one step reaches February's last day, and min(31, 28) keeps
            // 28. The next step reaches March 28, and min(31, 31) puts it back on the 31st instead
            // of staying on the 28th.
            val originalDay = calendar.get(Calendar.DAY_OF_MONTH)
            
            var safetyCounter = 0
            // The loop steps until the time is strictly after now, so a date equal to now is moved
            // on too. It stops after at most 10000 steps; if that cap is reached first, whatever
            // date it got to is stored and scheduled.
            while (calendar.timeInMillis <= System.currentTimeMillis() && safetyCounter < 10000) {
                calendar.add(Calendar.MONTH, monthsToAdd)
                // 确保日期在有效范围内（例如2月30日会变成2月的最后一天）
                val maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                calendar.set(Calendar.DAY_OF_MONTH, minOf(originalDay, maxDay))
                safetyCounter++
            }
            reminderDate = calendar.timeInMillis
        } else if (intervalUnit == "年") {
            // 年：按年添加，确保日期在有效范围内
            val yearsToAdd = (Math.abs(interval).toInt() / 2).coerceAtLeast(1)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = reminderDate
            // As in the month branch, the original day lets a start on February 29 return to the
            // 29th in leap years after being clamped to the 28th in other years.
            val originalDay = calendar.get(Calendar.DAY_OF_MONTH)
            
            var safetyCounter = 0
            while (calendar.timeInMillis <= System.currentTimeMillis() && safetyCounter < 10000) {
                calendar.add(Calendar.YEAR, yearsToAdd)
                // 确保日期在有效范围内（例如2月29日，如果目标年份不是闰年会变成2月28日）
                val maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                calendar.set(Calendar.DAY_OF_MONTH, minOf(originalDay, maxDay))
                safetyCounter++
            }
            reminderDate = calendar.timeInMillis
        } else {
            // 其他单位：直接加值
            if (interval <= 0) {
                // A zero or negative step could never pass the current time, so such an interval
                // is rejected before the loop.
                android.util.Log.w("NoteReminderScheduler", "无效的间隔值：$interval，跳过设置")
                return
            }
            
            var safetyCounter = 0
            val maxIterations = 100000
            // The interval is added once per pass until the date is after now, for at most 100000
            // passes. A start 2.5 hours back with an interval of 3600000 takes three passes and
            // ends half an hour ahead.
            while (reminderDate <= System.currentTimeMillis() && safetyCounter < maxIterations) {
                reminderDate += interval
                safetyCounter++
            }
        }

        // 更新数据库中的提醒时间
        updateReminderDate(context, reminder.id, reminderDate)

        // 设置闹钟
        setAlarm(context, alarmManager, reminder.noteId, reminder.id, reminderDate, true, interval)
    }

    /**
     * 设置周重复提醒
     * 找到下一个匹配的星期几，然后更新数据库时间
     */
    private fun scheduleWeeklyReminder(
        context: Context,
        alarmManager: AlarmManager,
        reminder: NoteReminder
    ) {
        // A weekly reminder needs both the day list and a time. If either is missing, the method
        // returns and the stored date stays unchanged.
        val weekDaysStr = reminder.reminderWeekDays ?: return
        val reminderTime = reminder.reminderTime ?: return
        // The time must be exactly two numeric parts split by one colon, such as 08:30. A value
        // like 08:30:00 splits into three parts and is rejected, as is any non-numeric part.
        val timeParts = reminderTime.split(":")
        if (timeParts.size != 2) return
        val hour = timeParts[0].toIntOrNull() ?: return
        val minute = timeParts[1].toIntOrNull() ?: return

        // 解析星期几（字符串，1-7，1=周一，7=周日）
        val weekDays = weekDaysStr.split(",").mapNotNull { it.trim().toIntOrNull() }
        // mapNotNull has already dropped entries that are not whole numbers. If none remain, there
        // is nothing to schedule.
        if (weekDays.isEmpty()) return

        // 找到最近的下一个匹配的星期几
        val calendar = Calendar.getInstance()
        // Calendar.getInstance() starts at the current moment in the default time zone, and the
        // result is later moved forward from it. Every computed time is therefore relative to now.
        val currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) // 1=周日, 2=周一, ..., 7=周六
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)
        
        // Holds the smallest number of days ahead seen so far. foundDay stays false only if every
        // listed day falls outside 1–7.
        var nextDaysUntil = Int.MAX_VALUE
        var foundDay = false
        
        for (day in weekDays) {
            // 将 1-7 (1=周一, 7=周日) 转换为 Calendar.DAY_OF_WEEK 格式
            val calendarDay = when (day) {
                1 -> 2 // 周一
                2 -> 3 // 周二
                3 -> 4 // 周三
                4 -> 5 // 周四
                5 -> 6 // 周五
                6 -> 7 // 周六
                7 -> 1 // 周日
                else -> continue
            }
            
            // Counts days ahead within the coming week, wrapping past Saturday. On a Wednesday
            // (4), Monday (2) gives 7 - 4 + 2 = 5 and Friday (6) gives 2.
            val daysUntil = if (calendarDay >= currentDayOfWeek) {
                calendarDay - currentDayOfWeek
            } else {
                7 - currentDayOfWeek + calendarDay
            }
            
            // 如果今天就是该星期，但时间已过，设置为下周
            if (daysUntil == 0) {
                // A listed day equal to today counts as 0 only while its minute is still ahead; at
                // or after that minute, the same weekday next week (7) is used. With Wednesday and
                // Friday listed, a Wednesday past the time still picks Friday, because 2 is
                // smaller than 7.
                if (currentHour > hour || (currentHour == hour && currentMinute >= minute)) {
                    if (7 < nextDaysUntil) {
                        nextDaysUntil = 7
                        foundDay = true
                    }
                } else {
                    if (0 < nextDaysUntil) {
                        nextDaysUntil = 0
                        foundDay = true
                    }
                }
            } else {
                if (daysUntil < nextDaysUntil) {
                    nextDaysUntil = daysUntil
                    foundDay = true
                }
            }
        }
        
        if (!foundDay) {
            return
        }

        // 计算下一个提醒时间
        calendar.add(Calendar.DAY_OF_YEAR, nextDaysUntil)
        // Adding to DAY_OF_YEAR carries into the next year when needed. The clock is then set to
        // the reminder time with seconds and milliseconds zeroed, so the alarm lands exactly on
        // the minute.
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // The computed time is stored first and the alarm set afterwards. The database therefore
        // holds the next time even when setAlarm returns early for lack of the exact-alarm
        // permission.
        val nextReminderTime = calendar.timeInMillis

        // 更新数据库中的提醒时间
        updateReminderDate(context, reminder.id, nextReminderTime)

        // 设置闹钟
        setAlarm(context, alarmManager, reminder.noteId, reminder.id, nextReminderTime, true, 7 * 24 * 60 * 60 * 1000L) // 7天的毫秒数
    }

    /**
     * 设置月重复提醒
     * 找到下一个匹配的日期，然后更新数据库时间
     */
    private fun scheduleMonthlyReminder(
        context: Context,
        alarmManager: AlarmManager,
        reminder: NoteReminder
    ) {
        // A monthly reminder needs the day list and a time. The time is parsed the same way as for
        // weekly reminders.
        val monthDaysStr = reminder.reminderMonthDays ?: return
        val reminderTime = reminder.reminderTime ?: return
        val timeParts = reminderTime.split(":")
        if (timeParts.size != 2) return
        val hour = timeParts[0].toIntOrNull() ?: return
        val minute = timeParts[1].toIntOrNull() ?: return

        // 解析日期（1-31）
        val monthDays = monthDaysStr.split(",").mapNotNull { it.trim().toIntOrNull() }
        if (monthDays.isEmpty()) return

        // 找到最近的下一个匹配的日期
        val calendar = Calendar.getInstance()
        // The current day and clock decide which listed days are still ahead this month.
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)

        // 找到下一个可用的日期（先找本月，如果本月没有，就找下个月）
        var nextDay: Int? = null
        var isNextMonth = false

        // 先检查本月剩余的日期
        val sortedDays = monthDays.sorted()
        // Keeps later days of the month, plus today only if its minute has not yet come. On the
        // 15th at 10:00, with days 5, 15 and 20 at 09:00, only 20 is kept.
        val daysInCurrentMonth = sortedDays.filter { day ->
            day > currentDay || (day == currentDay && 
                (currentHour < hour || (currentHour == hour && currentMinute < minute)))
        }
        if (daysInCurrentMonth.isNotEmpty()) {
            // The filter keeps sorted order, so the first kept day is also the minimum.
            nextDay = daysInCurrentMonth.minOrNull()
        } else {
            // 本月没有了，找下个月的第一个日期
            nextDay = sortedDays.firstOrNull()
            isNextMonth = true
        }

        // monthDays was checked as non-empty, so this guard mainly gives nextDay a smart cast to
        // Int below.
        if (nextDay == null) return

        // 设置日期
        if (isNextMonth) {
            // Adding a month from the 31st lands on that month's last valid day, so the month
            // number is correct before the day is set.
            calendar.add(Calendar.MONTH, 1)
        }
        // A listed day past the end of the target month is clamped to the last day, so 31 becomes
        // 30 in a 30-day month.
        val maxDayInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        calendar.set(Calendar.DAY_OF_MONTH, if (nextDay > maxDayInMonth) maxDayInMonth else nextDay)
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        val nextReminderTime = calendar.timeInMillis

        // 更新数据库中的提醒时间
        updateReminderDate(context, reminder.id, nextReminderTime)

        // 设置闹钟
        setAlarm(context, alarmManager, reminder.noteId, reminder.id, nextReminderTime, true, 0)
    }

    /**
     * 设置年重复提醒
     * 找到下一个匹配的日期，然后更新数据库时间
     */
    private fun scheduleYearlyReminder(
        context: Context,
        alarmManager: AlarmManager,
        reminder: NoteReminder
    ) {
        // Month and day are read as 1–12 and 1–31. The start year falls back to the current year
        // when missing.
        val reminderMonth = reminder.reminderYearMonth ?: return // 初始时间的月份 (1-12)
        val reminderDay = reminder.reminderYearDay ?: return // 初始时间的日期 (1-31)
        val reminderTime = reminder.reminderTime ?: return
        val startYear = reminder.reminderYearStartYear ?: Calendar.getInstance().get(Calendar.YEAR)
        val timeParts = reminderTime.split(":")
        if (timeParts.size != 2) return
        val hour = timeParts[0].toIntOrNull() ?: return
        val minute = timeParts[1].toIntOrNull() ?: return

        val calendar = Calendar.getInstance()
        val currentMonth = calendar.get(Calendar.MONTH) + 1 // Calendar.MONTH 是 0-11，需要 +1
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

        // 如果今年的提醒时间已过，设置为下一年
        if (reminderMonth < currentMonth || 
            (reminderMonth == currentMonth && reminderDay < currentDay) ||
            (reminderMonth == currentMonth && reminderDay == currentDay && 
             (calendar.get(Calendar.HOUR_OF_DAY) > hour || 
              (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) >= minute)))) {
            // Only the year is advanced here, still on today's date; month and day are set
            // afterwards. The result is either this year's occurrence or next year's: a month-3
            // reminder checked in month 6 has already passed, so it moves to next year.
            calendar.add(Calendar.YEAR, 1)
        }

        // 设置日期
        calendar.set(Calendar.MONTH, reminderMonth - 1) // Calendar.MONTH 是 0-11
        calendar.set(Calendar.DAY_OF_MONTH, reminderDay)

        // 不早于开始年份
        if (calendar.get(Calendar.YEAR) < startYear) {
            // A start year later than the computed year pushes the occurrence to that year. An
            // earlier start year has no effect.
            calendar.set(Calendar.YEAR, startYear)
        }
        
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // Stored before the alarm is set, with 365 days in milliseconds sent as the interval
        // extra.
        val nextReminderTime = calendar.timeInMillis

        // 更新数据库中的提醒时间
        updateReminderDate(context, reminder.id, nextReminderTime)

        // 设置闹钟
        setAlarm(context, alarmManager, reminder.noteId, reminder.id, nextReminderTime, true, 365 * 24 * 60 * 60 * 1000L) // 365天的毫秒数
    }

    /**
     * 设置闹钟
     * @param noteId 笔记ID
     * @param reminderId 提醒ID
     * @param triggerAtMillis 触发时间
     * @param isRepeating 是否循环提醒
     * @param intervalMillis 间隔时间（毫秒），仅在isRepeating为true时使用
     */
    private fun setAlarm(
        context: Context,
        alarmManager: AlarmManager,
        noteId: Int,
        reminderId: Int,
        triggerAtMillis: Long,
        isRepeating: Boolean,
        intervalMillis: Long = 0
    ) {
        // The receiver gets the note id, the reminder id and the repeat flag. intervalMillis is
        // added only for repeating reminders, so its absence marks a single one.
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("noteId", noteId)
            putExtra("reminderId", reminderId)
            putExtra("isRepeating", isRepeating)
            if (isRepeating) {
                putExtra("intervalMillis", intervalMillis)
            }
        }

        // Request code reminderId + 10000 identifies this reminder's PendingIntent; id 5 gives
        // 10005. PendingIntent matching ignores extras, so FLAG_UPDATE_CURRENT reuses an existing
        // one and replaces its extras. Setting the alarm again replaces the earlier alarm rather
        // than adding a second. Android 12 requires every PendingIntent to declare mutability, and
        // this one is immutable.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            reminderId + 10000, // 由reminderId得出requestCode，避免冲突
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 检查是否有精确闹钟权限（Android 12+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, setting an exact alarm without this permission throws
            // SecurityException, so the method returns quietly instead. Nothing here retries; a
            // later schedule or reschedule call must run again. When set, RTC_WAKEUP with
            // allow-while-idle fires at wall-clock time and wakes the device, even while idle.
            if (!alarmManager.canScheduleExactAlarms()) {
                android.util.Log.w("NoteReminderScheduler", "没有精确闹钟权限，闹钟未设置，等待用户授权后重试")
                return
            }
        }

        // 使用兼容方法设置闹钟
        AlarmManagerCompat.setExactAndAllowWhileIdle(
            alarmManager,
            AlarmManager.RTC_WAKEUP,
            triggerAtMillis,
            pendingIntent
        )
    }

    /**
     * 取消笔记的所有提醒
     */
    fun cancelNoteReminder(context: Context, noteId: Int) {
        try {
            // 查询所有相关的提醒ID
            val boxStore = ObjectBoxDatabase.getInstance(context)
            val reminderBox = boxStore.boxFor(NoteReminderObx::class.java)
            val reminders = reminderBox.query()
                .equal(NoteReminderObx_.noteId, noteId.toLong())
                .build()
                .find()

            // 取消所有提醒的闹钟
            cancelNoteRemindersByIds(context, reminders.map { it.id.toInt() })
        } catch (e: Exception) {
            android.util.Log.e("NoteReminderScheduler", "取消笔记提醒失败：${e.message}", e)
        }
    }

    /**
     * 取消多个提醒
     */
    fun cancelNoteRemindersByIds(context: Context, reminderIds: List<Int>) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // An empty list does nothing.
            reminderIds.forEach { reminderId ->
                val intent = Intent(context, ReminderReceiver::class.java)
                // The intent has no extras, but matching uses only the target component and the
                // request code, so this finds the PendingIntent setAlarm made. FLAG_NO_CREATE
                // returns null instead of creating one when none exists, as for ids never
                // scheduled.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    reminderId + 10000,
                    intent,
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                )
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent)
                    // Cancelling only the alarm would leave the PendingIntent registered, and a
                    // later FLAG_NO_CREATE lookup would still find it. Cancelling both clears it
                    // fully.
                    pendingIntent.cancel()
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("NoteReminderScheduler", "取消笔记提醒失败：${e.message}", e)
        }
    }

    /**
     * 取消单条提醒
     */
    fun cancelNoteReminderById(context: Context, reminderId: Int) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, ReminderReceiver::class.java)
            // Same lookup as cancelNoteRemindersByIds for a single id. The 10000 offset must match
            // setAlarm, or the alarm is never found.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                reminderId + 10000,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
        } catch (e: Exception) {
            android.util.Log.e("NoteReminderScheduler", "取消单条笔记提醒失败：${e.message}", e)
        }
    }

    /**
     * 设置跟进记录提醒
     */
    fun scheduleFollowUpReminder(context: Context, followUp: NoteFollowUp) {
        // Same gate and dispatch as scheduleNoteReminder, applied to follow-up records, their own
        // alarms and their own table.
        try {
            if (!followUp.isActiveReminder) {
                cancelFollowUpReminder(context, followUp.id)
                return
            }

            // 如果已提醒且是单次提醒，不再设置闹钟
            if (followUp.isReminded && followUp.reminderType == 1) {
                return
            }

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Types map as for notes, and a type outside 0–5 does nothing.
            when (followUp.reminderType) {
                0 -> cancelFollowUpReminder(context, followUp.id)
                1 -> scheduleFollowUpSingleReminder(context, alarmManager, followUp)
                2 -> scheduleFollowUpIntervalReminder(context, alarmManager, followUp)
                3 -> scheduleFollowUpWeeklyReminder(context, alarmManager, followUp)
                4 -> scheduleFollowUpMonthlyReminder(context, alarmManager, followUp)
                5 -> scheduleFollowUpYearlyReminder(context, alarmManager, followUp)
            }
        } catch (e: SecurityException) {
            android.util.Log.e("NoteReminderScheduler", " 缺少闹钟权限：${e.message}", e)
        } catch (e: Exception) {
            android.util.Log.e("NoteReminderScheduler", " 设置跟进记录闹钟失败：${e.message}", e)
            e.printStackTrace()
        }
    }

    /**
     * 设置跟进记录单次提醒
     */
    private fun scheduleFollowUpSingleReminder(
        context: Context,
        alarmManager: AlarmManager,
        followUp: NoteFollowUp
    ) {
        val reminderDate = followUp.reminderDate ?: return
        val currentTime = System.currentTimeMillis()
        if (reminderDate < currentTime) {
            android.util.Log.w("NoteReminderScheduler", "跟进记录提醒时间已过，跳过：followUpId=${followUp.id}")
            return
        }
        // Only followUpId is passed; no note id reaches the receiver for follow-ups.
        setFollowUpAlarm(context, alarmManager, followUp.id, reminderDate, false)
    }

    /**
     * 设置跟进记录间隔提醒
     */
    private fun scheduleFollowUpIntervalReminder(
        context: Context,
        alarmManager: AlarmManager,
        followUp: NoteFollowUp
    ) {
        val interval = followUp.reminderInterval ?: return
        val intervalUnit = followUp.reminderIntervalUnit
        // The stored date is the start from which the next occurrence is found. The month and year
        // branches step as in scheduleIntervalReminder, including the halved year step.
        val startDate = followUp.reminderDate ?: return

        // The when is an expression whose else branch can return from the whole method, so
        // nextReminderDate is assigned only for a usable interval.
        val nextReminderDate: Long = when (intervalUnit) {
            "月" -> {
                val monthsToAdd = Math.abs(interval).toInt().coerceAtLeast(1)
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = startDate
                val originalDay = calendar.get(Calendar.DAY_OF_MONTH)
                var safetyCounter = 0
                while (calendar.timeInMillis <= System.currentTimeMillis() && safetyCounter < 10000) {
                    calendar.add(Calendar.MONTH, monthsToAdd)
                    val maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    calendar.set(Calendar.DAY_OF_MONTH, minOf(originalDay, maxDay))
                    safetyCounter++
                }
                calendar.timeInMillis
            }
            "年" -> {
                val yearsToAdd = (Math.abs(interval).toInt() / 2).coerceAtLeast(1)
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = startDate
                val originalDay = calendar.get(Calendar.DAY_OF_MONTH)
                var safetyCounter = 0
                while (calendar.timeInMillis <= System.currentTimeMillis() && safetyCounter < 10000) {
                    calendar.add(Calendar.YEAR, yearsToAdd)
                    val maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    calendar.set(Calendar.DAY_OF_MONTH, minOf(originalDay, maxDay))
                    safetyCounter++
                }
                calendar.timeInMillis
            }
            else -> {
                if (interval <= 0) {
                    android.util.Log.w("NoteReminderScheduler", "无效的间隔值：$interval，跳过设置")
                    return
                }
                val currentTime = System.currentTimeMillis()
                var nextDate = startDate
                // Instead of looping, the number of whole intervals to skip is computed directly.
                // A start 250 behind now with an interval of 100 gives 250 / 100 + 1 = 3 steps,
                // landing 50 ahead. A start equal to now or later is kept as it is.
                if (nextDate < currentTime) {
                    val diff = currentTime - nextDate
                    val intervals = diff / interval + 1
                    nextDate += intervals * interval
                }
                nextDate
            }
        }

        // 更新数据库
        updateFollowUpReminderDate(context, followUp.id, nextReminderDate)
        // The raw interval value is sent as intervalMillis, whatever its unit.
        setFollowUpAlarm(context, alarmManager, followUp.id, nextReminderDate, true, interval)
    }

    /**
     * 设置跟进记录周提醒
     */
    private fun scheduleFollowUpWeeklyReminder(
        context: Context,
        alarmManager: AlarmManager,
        followUp: NoteFollowUp
    ) {
        val weekDaysStr = followUp.reminderWeekDays ?: return
        val reminderTime = followUp.reminderTime ?: return
        val timeParts = reminderTime.split(":")
        if (timeParts.size != 2) return
        val hour = timeParts[0].toIntOrNull() ?: return
        val minute = timeParts[1].toIntOrNull() ?: return

        val weekDays = weekDaysStr.split(",").mapNotNull { it.trim().toIntOrNull() }
        if (weekDays.isEmpty()) return

        val calendar = Calendar.getInstance()
        val currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)

        var nextDaysUntil = Int.MAX_VALUE
        var foundDay = false
        // Same weekday search as scheduleWeeklyReminder. Input 1 = Monday through 7 = Sunday is
        // mapped to Calendar's Sunday-first numbering, the smallest number of days ahead wins, and
        // today counts as 7 once its minute has passed.
        for (day in weekDays) {
            val calendarDay = when (day) {
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 5
                5 -> 6
                6 -> 7
                7 -> 1
                else -> continue
            }
            val daysUntil = if (calendarDay >= currentDayOfWeek) {
                calendarDay - currentDayOfWeek
            } else {
                7 - currentDayOfWeek + calendarDay
            }
            if (daysUntil == 0) {
                if (currentHour > hour || (currentHour == hour && currentMinute >= minute)) {
                    if (7 < nextDaysUntil) {
                        nextDaysUntil = 7
                        foundDay = true
                    }
                } else {
                    if (0 < nextDaysUntil) {
                        nextDaysUntil = 0
                        foundDay = true
                    }
                }
            } else {
                if (daysUntil < nextDaysUntil) {
                    nextDaysUntil = daysUntil
                    foundDay = true
                }
            }
        }
        if (!foundDay) return

        calendar.add(Calendar.DAY_OF_YEAR, nextDaysUntil)
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val nextReminderDate = calendar.timeInMillis

        updateFollowUpReminderDate(context, followUp.id, nextReminderDate)
        // Stored before the alarm, with one week in milliseconds as the interval extra.
        setFollowUpAlarm(context, alarmManager, followUp.id, nextReminderDate, true, 7 * 24 * 60 * 60 * 1000L)
    }

    /**
     * 设置跟进记录月提醒
     */
    private fun scheduleFollowUpMonthlyReminder(
        context: Context,
        alarmManager: AlarmManager,
        followUp: NoteFollowUp
    ) {
        val monthDaysStr = followUp.reminderMonthDays ?: return
        val reminderTime = followUp.reminderTime ?: return
        val timeParts = reminderTime.split(":")
        if (timeParts.size != 2) return
        val hour = timeParts[0].toIntOrNull() ?: return
        val minute = timeParts[1].toIntOrNull() ?: return

        val monthDays = monthDaysStr.split(",").mapNotNull { it.trim().toIntOrNull() }
        if (monthDays.isEmpty()) return

        val calendar = Calendar.getInstance()
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)

        // Finds the same day as scheduleMonthlyReminder in one unsorted pass. nextDay holds the
        // best day so far, and isNextMonth says whether that day belongs to next month.
        var isNextMonth = false
        var nextDay = Int.MAX_VALUE
        for (day in monthDays) {
            // A day has passed if it is before today, or if it is today and the reminder minute
            // has been reached.
            val passed = day < currentDay || (day == currentDay &&
                (currentHour > hour || (currentHour == hour && currentMinute >= minute)))
            if (passed) {
                // 本月已过的日期只在本月没有剩余日期时使用（下个月）
                if ((nextDay != Int.MAX_VALUE && !isNextMonth) || day >= nextDay) continue
                isNextMonth = true
            } else {
                // 本月剩余的日期优先于下个月的日期
                if (!isNextMonth && day >= nextDay) continue
                isNextMonth = false
            }
            nextDay = day
        }
        if (nextDay == Int.MAX_VALUE) return

        if (isNextMonth) {
            calendar.add(Calendar.MONTH, 1)
        }
        // Clamped to the target month's last day, as in scheduleMonthlyReminder.
        calendar.set(Calendar.DAY_OF_MONTH, minOf(nextDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val nextReminderDate = calendar.timeInMillis

        // Stored first; the alarm then gets 30 days in milliseconds as its interval extra.
        updateFollowUpReminderDate(context, followUp.id, nextReminderDate)
        // 使用 30 天作为间隔
        setFollowUpAlarm(context, alarmManager, followUp.id, nextReminderDate, true, 30 * 24 * 60 * 60 * 1000L)
    }

    /**
     * 设置跟进记录年提醒
     */
    private fun scheduleFollowUpYearlyReminder(
        context: Context,
        alarmManager: AlarmManager,
        followUp: NoteFollowUp
    ) {
        val reminderMonth = followUp.reminderYearMonth ?: return
        val reminderDay = followUp.reminderYearDay ?: return
        val reminderTime = followUp.reminderTime ?: return
        val startYear = followUp.reminderYearStartYear ?: Calendar.getInstance().get(Calendar.YEAR)
        val timeParts = reminderTime.split(":")
        if (timeParts.size != 2) return
        val hour = timeParts[0].toIntOrNull() ?: return
        val minute = timeParts[1].toIntOrNull() ?: return

        val calendar = Calendar.getInstance()
        val currentMonth = calendar.get(Calendar.MONTH) + 1
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

        // Same rule as scheduleYearlyReminder. The year moves on when this year's month, day and
        // minute are already reached, then month and day are set, then the start year is applied.
        if (reminderMonth < currentMonth ||
            (reminderMonth == currentMonth && reminderDay < currentDay) ||
            (reminderMonth == currentMonth && reminderDay == currentDay &&
                (calendar.get(Calendar.HOUR_OF_DAY) > hour ||
                    (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) >= minute)))) {
            calendar.add(Calendar.YEAR, 1)
        }

        calendar.set(Calendar.MONTH, reminderMonth - 1)
        calendar.set(Calendar.DAY_OF_MONTH, reminderDay)
        if (calendar.get(Calendar.YEAR) < startYear) {
            calendar.set(Calendar.YEAR, startYear)
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val nextReminderDate = calendar.timeInMillis

        updateFollowUpReminderDate(context, followUp.id, nextReminderDate)
        setFollowUpAlarm(context, alarmManager, followUp.id, nextReminderDate, true, 365 * 24 * 60 * 60 * 1000L)
    }

    /**
     * 设置跟进记录闹钟
     */
    private fun setFollowUpAlarm(
        context: Context,
        alarmManager: AlarmManager,
        followUpId: Int,
        triggerAtMillis: Long,
        isRepeating: Boolean,
        intervalMillis: Long = 0
    ) {
        // Carries followUpId in place of noteId and reminderId, so the two kinds of intent differ
        // by which id extras they hold.
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("followUpId", followUpId)
            putExtra("isRepeating", isRepeating)
            if (isRepeating) {
                putExtra("intervalMillis", intervalMillis)
            }
        }
        // For ids below 10000, the 20000 offset keeps follow-up request codes apart from note
        // reminders' reminderId + 10000 codes; followUpId 5 gives 20005. cancelFollowUpReminder
        // must use the same offset.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            followUpId + 20000,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Same permission check as setAlarm, returning before any exact alarm is set.
            if (!alarmManager.canScheduleExactAlarms()) {
                android.util.Log.w("NoteReminderScheduler", "没有精确闹钟权限，闹钟未设置，等待用户授权后重试")
                return
            }
        }
        AlarmManagerCompat.setExactAndAllowWhileIdle(
            alarmManager,
            AlarmManager.RTC_WAKEUP,
            triggerAtMillis,
            pendingIntent
        )
    }

    /**
     * 取消跟进记录提醒
     */
    fun cancelFollowUpReminder(context: Context, followUpId: Int) {
        try {
            val intent = Intent(context, ReminderReceiver::class.java)
            // Rebuilds the PendingIntent with the +20000 offset used by setFollowUpAlarm. The
            // AlarmManager is fetched only when a matching PendingIntent exists.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                followUpId + 20000,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pendingIntent != null) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
        } catch (e: Exception) {
            android.util.Log.e("NoteReminderScheduler", "取消跟进记录提醒失败：${e.message}", e)
        }
    }

    /**
     * 更新提醒日期
     */
    private fun updateReminderDate(context: Context, reminderId: Int, newReminderDate: Long) {
        try {
            val boxStore = ObjectBoxDatabase.getInstance(context)
            val reminderBox = boxStore.boxFor(NoteReminderObx::class.java)
            // A missing record is ignored, so an id deleted in the meantime leaves nothing to
            // update.
            val reminder = reminderBox.get(reminderId.toLong())
            reminder?.let {
                it.reminderDate = newReminderDate
                // put on an object with an existing id overwrites that record, so only
                // reminderDate changes.
                reminderBox.put(it)
            }
        } catch (e: Exception) {
            android.util.Log.e("NoteReminderScheduler", "更新笔记提醒时间失败：${e.message}", e)
        }
    }

    /**
     * 更新跟进记录提醒日期
     */
    private fun updateFollowUpReminderDate(context: Context, followUpId: Int, newReminderDate: Long) {
        try {
            val boxStore = ObjectBoxDatabase.getInstance(context)
            val followUpBox = boxStore.boxFor(NoteFollowUpObx::class.java)
            // The id is looked up in the NoteFollowUpObx box first. Only if it is not found there
            // is the same id tried in the FollowUpObx box; if neither holds it, nothing is
            // written.
            val followUp = followUpBox.get(followUpId.toLong())
            if (followUp != null) {
                followUp.reminderDate = newReminderDate
                followUpBox.put(followUp)
                return
            }
            // 尝试从 FollowUpObx 表读取
            val oldFollowUpBox = boxStore.boxFor(FollowUpObx::class.java)
            val oldFollowUp = oldFollowUpBox.get(followUpId.toLong())
            oldFollowUp?.let {
                it.reminderDate = newReminderDate
                oldFollowUpBox.put(it)
            }
        } catch (e: Exception) {
            android.util.Log.e("NoteReminderScheduler", "更新跟进记录提醒时间失败：${e.message}", e)
        }
    }

    /**
     * 重新设置所有有效的笔记提醒
     */
    fun rescheduleAllNoteReminders(context: Context) {
        try {
            val boxStore = ObjectBoxDatabase.getInstance(context)
            val reminderBox = boxStore.boxFor(NoteReminderObx::class.java)
            // Only records flagged active are loaded. Each is then scheduled as if newly saved, so
            // every repeating one has its stored date recomputed from now.
            val allReminders = reminderBox.query()
                .equal(NoteReminderObx_.isActiveReminder, true)
                .build()
                .find()
            
            // Drops reminded single reminders, which scheduleNoteReminder would skip anyway. Type
            // 0 records pass through and are cancelled there.
            val validReminders = allReminders.filter { reminderObx ->
                // 已提醒的记录只保留重复提醒类型（2-5）
                !reminderObx.isReminded || reminderObx.reminderType in 2..5
            }
            
            // Each scheduleNoteReminder call catches its own errors, so one bad reminder does not
            // stop the rest. Ids are narrowed from the box's Long to Int.
            validReminders.forEach { reminderObx ->
                val reminder = NoteReminder(
                    id = reminderObx.id.toInt(),
                    noteId = reminderObx.noteId.toInt(),
                    reminderDate = reminderObx.reminderDate,
                    isReminded = reminderObx.isReminded,
                    reminderType = reminderObx.reminderType,
                    reminderInterval = reminderObx.reminderInterval,
                    reminderIntervalUnit = reminderObx.reminderIntervalUnit,
                    reminderWeekDays = reminderObx.reminderWeekDays,
                    reminderMonthDays = reminderObx.reminderMonthDays,
                    reminderYearMonth = reminderObx.reminderYearMonth,
                    reminderYearDay = reminderObx.reminderYearDay,
                    reminderYearStartYear = reminderObx.reminderYearStartYear,
                    reminderTime = reminderObx.reminderTime,
                    isActiveReminder = reminderObx.isActiveReminder,
                    createdAt = reminderObx.createdAt
                )
                scheduleNoteReminder(context, reminder)
            }
            
            // 恢复跟进记录提醒
            val followUpBox = boxStore.boxFor(NoteFollowUpObx::class.java)
            // Follow-ups are not filtered on isReminded here; scheduleFollowUpReminder itself
            // skips reminded single ones.
            val followUps = followUpBox.query()
                .equal(NoteFollowUpObx_.isActiveReminder, true)
                .build()
                .find()
            followUps.forEach { followUpObx ->
                val followUp = NoteFollowUp(
                    id = followUpObx.id.toInt(),
                    noteId = followUpObx.noteId.toInt(),
                    content = followUpObx.content,
                    followDate = followUpObx.followDate,
                    reminderDate = followUpObx.reminderDate,
                    isReminded = followUpObx.isReminded,
                    reminderType = followUpObx.reminderType,
                    reminderInterval = followUpObx.reminderInterval,
                    reminderIntervalUnit = followUpObx.reminderIntervalUnit,
                    reminderWeekDays = followUpObx.reminderWeekDays,
                    reminderMonthDays = followUpObx.reminderMonthDays,
                    reminderYearMonth = followUpObx.reminderYearMonth,
                    reminderYearDay = followUpObx.reminderYearDay,
                    reminderYearStartYear = followUpObx.reminderYearStartYear,
                    reminderTime = followUpObx.reminderTime,
                    isActiveReminder = followUpObx.isActiveReminder
                )
                scheduleFollowUpReminder(context, followUp)
            }
        } catch (e: Exception) {
            // An error in a query or a conversion ends the rest of the pass, follow-ups included,
            // and is only logged.
            android.util.Log.e("NoteReminderScheduler", "恢复所有笔记提醒失败：${e.message}", e)
        }
    }
}
