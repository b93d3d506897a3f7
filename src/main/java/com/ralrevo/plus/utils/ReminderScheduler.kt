/*
 * Schedules, replaces and cancels exact AlarmManager alarms for follow-up reminders stored in
 * ObjectBox. scheduleExactReminder routes each record by reminderType to a single, interval,
 * weekly, monthly or yearly calculator. The repeating calculators work out the next trigger from
 * the current time, write it back to the record's reminderDate, and then pass it to setAlarm.
 * setAlarm registers a broadcast to ReminderReceiver under request code 300000 plus the id.
 * cancelReminder clears alarms under that code and under the raw id. rescheduleAllReminders first
 * cancels alarms for every stored record, then re-arms lapsed repeating records, then schedules
 * each active, unreminded record again.
 */
package com.ralrevo.plus.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.app.AlarmManagerCompat

import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpObx
import com.ralrevo.plus.data.model.FollowUpObx_
import com.ralrevo.plus.receiver.ReminderReceiver

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Locale

/**
 * Holds no fields; each call reads the system clock, the default time zone and the database anew,
 * so the same record can yield a different trigger time on a later call.
 */
object ReminderScheduler {

    // 设置精确闹钟
    fun scheduleExactReminder(context: Context, followUp: FollowUp) {
        // Entry point for one record. Unknown reminderType values match no branch and set nothing.
        // Errors from the calculators and AlarmManager are logged here and not rethrown, so a
        // caller looping over records, such as rescheduleAllReminders, continues with the next
        // one.
        try {
            // `!= true` treats a null flag the same as false.
            if (followUp.isActiveReminder != true) {
                Log.d("ReminderScheduler", "提醒未激活，跳过: followUpId=${followUp.id}")
                return
            }

            Log.d("ReminderScheduler", "开始设置闹钟: followUpId=${followUp.id}, type=${followUp.reminderType}")
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            when (followUp.reminderType) {
                0 -> {
                    // 不设置提醒
                    Log.d("ReminderScheduler", "不设置提醒: followUpId=${followUp.id}")
                    return
                }
                1 -> scheduleSingleReminder(context, alarmManager, followUp)      // 单次
                2 -> scheduleIntervalReminder(context, alarmManager, followUp)   // 间隔
                3 -> scheduleWeeklyReminder(context, alarmManager, followUp)     // 每周
                4 -> scheduleMonthlyReminder(context, alarmManager, followUp)    // 每月
                5 -> scheduleYearlyReminder(context, alarmManager, followUp)     // 每年
            }

        } catch (e: SecurityException) {
            // AlarmManager can throw SecurityException when the exact-alarm permission is missing;
            // it is caught ahead of the general Exception so it gets its own log line.
            Log.e("ReminderScheduler", " 缺少闹钟权限: ${e.message}", e)
        } catch (e: Exception) {
            Log.e("ReminderScheduler", " 设置闹钟失败: ${e.message}", e)
            e.printStackTrace()
        }
    }

    private fun scheduleSingleReminder(
        context: Context,
        alarmManager: AlarmManager,
        followUp: FollowUp
    ) {
        // The stored epoch millis become a LocalDateTime in the system zone and are converted back
        // to millis in the same zone; a null reminderDate yields null, and the let below then does
        // nothing.
        val reminderTime = followUp.reminderDate?.let{
            LocalDateTime.ofInstant(
                Instant.ofEpochMilli(it), ZoneId.systemDefault()
            )
        }

        reminderTime?.let {
            val triggerMillis = it.atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli()

            // A past time sets no alarm and leaves the stored date unchanged; unlike the repeating
            // types, the single type never rolls forward and never writes to the database.
            if (triggerMillis < System.currentTimeMillis()) {
                Log.w("ReminderScheduler", "提醒时间已过，跳过: followUpId=${followUp.id}")
                return
            }

            // isRepeating is false, so the broadcast carries no intervalMillis extra.
            setAlarm(context, alarmManager, followUp.id, triggerMillis, false)
            Log.d("ReminderScheduler", " 单次提醒设置成功: followUpId=${followUp.id}")
        }
    }

    private fun scheduleIntervalReminder(
        context: Context,
        alarmManager: AlarmManager,
        followUp: FollowUp
    ) {
        // 检查是否有自定义间隔时间
        val intervalValue = followUp.reminderInterval ?: return
        // Any unit other than 月 or 年 treats intervalValue as a raw millisecond count added to the
        // stored date.
        val intervalUnit = followUp.reminderIntervalUnit  // 获取单位

        val originalReminderTime = followUp.reminderDate ?: return
        // The stored reminderDate is the anchor: each branch steps forward from it until it passes
        // the current time, so the series keeps its phase instead of restarting from now.
        var nextReminderTime = originalReminderTime

        // 计算下一次提醒时间
        var loopCount = 0
        // The caps bound the loops when the anchor is very old or the step very small; once a cap
        // is hit, the loop stops at whatever time it reached, even if that is still behind now.
        val maxLoop = 10000 // 防止死循环
        val maxPlainLoop = 100000 // 按毫秒间隔累加时的循环上限

        when (intervalUnit) {
            "月" -> {
                // 使用 Calendar 按月份累加
                val months = Math.abs(intervalValue).toInt().coerceAtLeast(1)
                // months is the absolute interval, at least 1: 0 becomes 1 and -3 becomes 3.
                // Calendar.add clamps the day of month, so an anchor on the 31st stepping one
                // month into a 30-day month lands on the 30th, and later steps continue from the
                // 30th.
                val calendar = Calendar.getInstance().apply {
                    timeInMillis = nextReminderTime
                }

                // 每次计算直到超过当前时间
                while (calendar.timeInMillis <= System.currentTimeMillis() && loopCount < maxLoop) {
                    calendar.add(Calendar.MONTH, months)
                    loopCount++
                }
                nextReminderTime = calendar.timeInMillis
            }
            "年" -> {
                // 处理年份
                val yearStep = (Math.abs(intervalValue).toInt() / 2).coerceAtLeast(1)
                // yearStep is half the absolute interval under integer division, at least 1: an
                // interval of 5 gives 2 years, and an interval of 1 gives 0, which is raised to 1.
                val calendar = Calendar.getInstance().apply {
                    timeInMillis = nextReminderTime
                }

                while (calendar.timeInMillis <= System.currentTimeMillis() && loopCount < maxLoop) {
                    calendar.add(Calendar.YEAR, yearStep)
                    loopCount++
                }
                nextReminderTime = calendar.timeInMillis
            }
            else -> {
                // 间隔值必须为正数
                if (intervalValue <= 0) {
                    Log.w("ReminderScheduler", "无效的间隔值：$intervalValue，跳过设置")
                    return
                }

                // Worked example: anchor 1000, now 3500 and interval 1000 step through 2000, 3000
                // and 4000, stopping at 4000. This branch uses <, so a time equal to now is kept,
                // while the month and year branches use <= and step past it.
                while (nextReminderTime < System.currentTimeMillis() && loopCount < maxPlainLoop) {
                    nextReminderTime += intervalValue
                    loopCount++
                }
            }
        }
        // 更新数据库
        updateFollowUpReminderDate(context, followUp.id, nextReminderTime)
        // The database is written before the alarm is set, so the stored reminderDate holds the
        // computed next time even if setAlarm then returns for lack of exact-alarm permission.
        // intervalValue is passed on as intervalMillis whatever the unit.
        setAlarm(context, alarmManager, followUp.id, nextReminderTime, true, intervalValue)

        Log.d("ReminderScheduler",
            " 间隔提醒设置成功: followUpId=${followUp.id}, " +
                    "interval=${intervalValue}ms, nextReminderTime=$nextReminderTime")
    }

    /**
     * 每周提醒
     */
    private fun scheduleWeeklyReminder(context: Context, alarmManager: AlarmManager, followUp: FollowUp) {
        // 1. 获取提醒的星期列表（使用逗号分隔，如 "1,3,5"）
        val weekDaysString = followUp.reminderWeekDays

        // 2. 解析提醒时间
        val timeParts = followUp.reminderTime?.split(":") ?: return
        // reminderTime must split into exactly two colon-separated parts: "9:05" gives 9 and 5,
        // while "09:05:00" or "0905" returns with no alarm.
        if (timeParts.size != 2) return

        val reminderHour = timeParts[0].toIntOrNull() ?: return
        val reminderMinute = timeParts[1].toIntOrNull() ?: return

        // 3. 解析星期列表
        val weekDays: List<Int> = if (!weekDaysString.isNullOrBlank()) {
            // 支持多个星期，如 "1,3,5" 表示周一、周三、周五
            weekDaysString.split(",")
                .mapNotNull { it.trim().toIntOrNull() }
        } else {
            // 兼容旧数据：单个星期
            val singleDay = followUp.reminderWeekDay ?: return
            // The list form wins whenever reminderWeekDays is non-blank; the single
            // reminderWeekDay is read only when the list is null or blank.
            listOf(singleDay)
        }

        // A list string with no parseable numbers, such as ",,", leaves an empty list and ends
        // here.
        if (weekDays.isEmpty()) return

        // One Calendar snapshot of now supplies today's weekday and time and is later moved
        // forward to become the trigger, so both come from the same instant.
        val calendar = Calendar.getInstance()
        val currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)

        // 4. 找到下一个最近的提醒时间
        var nearestDays = Int.MAX_VALUE

        // Takes the smallest day offset over all listed weekdays. Values outside 1–7 are skipped
        // by continue; if none remain, the offset stays Int.MAX_VALUE.
        for (day in weekDays) {
            // 将 1=周一…7=周日 转换为 Calendar 的星期值
            val targetDay = when (day) {
                1 -> 2  // 周一
                2 -> 3  // 周二
                3 -> 4  // 周三
                4 -> 5  // 周四
                5 -> 6  // 周五
                6 -> 7  // 周六
                7 -> 1  // 周日
                else -> continue
            }
            // Calendar numbers Sunday as 1 through Saturday as 7. Worked example: with today
            // Wednesday (4) and target Monday (2), (2 - 4 + 7) % 7 = 5 days ahead; the +7 keeps
            // the operand non-negative before %.
            var daysUntilNext = (targetDay - currentDayOfWeek + 7) % 7

            // 如果是今天但时间已过，则推迟到下周
            if (daysUntilNext == 0 &&
                (currentHour > reminderHour ||
                        (currentHour == reminderHour && currentMinute >= reminderMinute))) {
                // A reminder at the current minute counts as passed: at 09:00 with a 09:00
                // reminder on today's weekday, the reminder moves 7 days out.
                daysUntilNext = 7  // 推迟到下周的同一天
            }

            if (daysUntilNext < nearestDays) {
                nearestDays = daysUntilNext
            }
        }

        if (nearestDays == Int.MAX_VALUE) return  // 没有找到有效的提醒时间

        // 5. 设置下次提醒时间
        calendar.add(Calendar.DAY_OF_YEAR, nearestDays)
        calendar.set(Calendar.HOUR_OF_DAY, reminderHour)
        calendar.set(Calendar.MINUTE, reminderMinute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        val triggerTime = calendar.timeInMillis

        // 6. 更新数据库并设置闹钟
        updateFollowUpReminderDate(context, followUp.id, triggerTime)
        // The seven-day figure is only sent as the intervalMillis extra; this call computes a
        // single trigger.
        setAlarm(context, alarmManager, followUp.id, triggerTime, true, 7 * 24 * 60 * 60 * 1000L)

        Log.d("ReminderScheduler",
            " 每周提醒设置成功: followUpId=${followUp.id}, " +
                    "days=${weekDays.joinToString(",")}, " +
                    "currentDay=$currentDayOfWeek, " +
                    "triggerTime=${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(triggerTime)}")
    }

    /**
     * 每月提醒（支持多个天数）
     */
    private fun scheduleMonthlyReminder(context: Context, alarmManager: AlarmManager, followUp: FollowUp) {
        // 1. 获取提醒的日期列表（使用逗号分隔，如 "1,3,5"）
        val monthDaysString = followUp.reminderMonthDays

        // 2. 解析日期列表
        val monthDays: List<Int> = if (!monthDaysString.isNullOrBlank()) {
            // 支持多个日期，如 "1,3,5" 表示1号、3号、5号
            monthDaysString.split(",")
                .mapNotNull { it.trim().toIntOrNull() }
        } else {
            // 兼容旧数据：单个日期
            val singleDay = followUp.reminderMonthDay ?: return
            // As in the weekly case, the single reminderMonthDay is read only when the list string
            // is null or blank.
            listOf(singleDay)
        }

        if (monthDays.isEmpty()) return

        // 3. 解析提醒时间
        val timeParts = followUp.reminderTime?.split(":") ?: return
        // Same rule as the weekly case: anything other than two integer parts returns without an
        // alarm.
        if (timeParts.size != 2) return

        val reminderHour = timeParts[0].toIntOrNull() ?: return
        val reminderMinute = timeParts[1].toIntOrNull() ?: return

        // One snapshot of now; the same Calendar is later moved to the trigger date.
        val calendar = Calendar.getInstance()
        val currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)

        Log.d("ReminderScheduler",
            "每月提醒计算: currentDay=$currentDayOfMonth, currentHour=$currentHour, currentMinute=$currentMinute, " +
                    "targetHour=$reminderHour, targetMinute=$reminderMinute, monthDays=$monthDays")

        // 4. 找到下一个最近的提醒日期
        val validThisMonth = mutableListOf<Int>()  // 本月有效的日期
        val validNextMonth = mutableListOf<Int>()  // 下个月有效的日期

        // Splits the days into those still ahead this month and all others. effectiveDay clamps to
        // this month's length, so day 31 in a 30-day month is compared as 30. Unlike the weekly
        // case, a reminder at exactly the current minute still counts as valid today.
        for (day in monthDays) {
            // 检查本月这个日期是否还有效
            val effectiveDay = minOf(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            val isCurrentMonthValid = if (effectiveDay > currentDayOfMonth) {
                // 日期大于今天，一定有效
                true
            } else if (effectiveDay == currentDayOfMonth) {
                // 日期等于今天，检查时间是否已过
                currentHour < reminderHour ||
                        (currentHour == reminderHour && currentMinute <= reminderMinute)
            } else {
                // 日期小于今天，本月无效
                false
            }

            Log.d("ReminderScheduler", "检查日期: day=$day, isCurrentMonthValid=$isCurrentMonthValid")

            if (isCurrentMonthValid) {
                // The unclamped day is kept; clamping is applied again against the chosen month
                // when the date is set.
                validThisMonth.add(day)
            } else {
                validNextMonth.add(day)
            }
        }

        Log.d("ReminderScheduler", "有效日期: validThisMonth=$validThisMonth, validNextMonth=$validNextMonth")

        // 5. 选择最近的一次提醒时间
        val nearestDay: Int
        val isNextMonth: Boolean

        // Worked example: on the 15th at 10:00, days 5 and 20 pick the 20th this month. With days
        // 5 and 10, nothing is left this month, so the smallest, 5, is used next month.
        if (validThisMonth.isNotEmpty()) {
            // 优先选择本月的日期
            nearestDay = validThisMonth.minOrNull() ?: return
            isNextMonth = false
        } else if (validNextMonth.isNotEmpty()) {
            // 本月没有有效日期，选择下个月最近的日期
            nearestDay = validNextMonth.minOrNull() ?: return
            isNextMonth = true
        } else {
            return  // 没有找到有效的提醒日期
        }

        // 6. 如果是下个月，则增加月份
        if (isNextMonth) {
            // The month is added while the day is still today's date, and then the target day is
            // set. A day beyond the month's length is clamped to the month's last day.
            calendar.add(Calendar.MONTH, 1)
        }

        // 7. 设置下次提醒时间
        calendar.set(Calendar.DAY_OF_MONTH, minOf(nearestDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
        calendar.set(Calendar.HOUR_OF_DAY, reminderHour)
        calendar.set(Calendar.MINUTE, reminderMinute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        val triggerTime = calendar.timeInMillis

        // 8. 更新数据库并设置闹钟
        updateFollowUpReminderDate(context, followUp.id, triggerTime)
        // 30 days is passed as intervalMillis, while the trigger itself follows calendar months.
        setAlarm(context, alarmManager, followUp.id, triggerTime, true, 30L * 24 * 60 * 60 * 1000)

        Log.d("ReminderScheduler",
            " 每月提醒设置成功: followUpId=${followUp.id}, " +
                    "days=${monthDays.joinToString(",")}, " +
                    "nearestDay=$nearestDay, isNextMonth=$isNextMonth, " +
                    "triggerTime=${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(triggerTime)}")
    }

    /**
     * 每年提醒
     */
    private fun scheduleYearlyReminder(context: Context, alarmManager: AlarmManager, followUp: FollowUp) {
        // 1. 获取用户设置的月份和日期（为空则跳过）
        val month = followUp.reminderYearMonth ?: return
        // The month is 1-based as stored and is converted with month - 1 below; a null month or
        // day returns with no alarm.
        val dayOfMonth = followUp.reminderYearDay ?: return

        // 2. 解析提醒时间（使用安全调用）
        val timeParts = followUp.reminderTime?.split(":") ?: return
        if (timeParts.size != 2) return

        val reminderHour = timeParts[0].toIntOrNull() ?: return
        val reminderMinute = timeParts[1].toIntOrNull() ?: return

        // 3. 使用用户设置的起始年份
        // 如果没有设置起始年份，使用当前年份
        val startYear = followUp.reminderYearStartYear ?: Calendar.getInstance().get(Calendar.YEAR)

        // Calendar is lenient by default, so out-of-range fields roll over; for example, month 2
        // with day 30 becomes a date in March.
        val calendar = Calendar.getInstance().apply {
            set(Calendar.YEAR, startYear)
            set(Calendar.MONTH, month - 1)  // 日历月份是从0开始的，所以减1
            set(Calendar.DAY_OF_MONTH, dayOfMonth)
            set(Calendar.HOUR_OF_DAY, reminderHour)
            set(Calendar.MINUTE, reminderMinute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // 4. 如果设置的时间已过，推迟到下一年
        while (calendar.timeInMillis < System.currentTimeMillis()) {
            // Steps a year at a time until the trigger is no earlier than now. A past start year
            // is walked up to its next future occurrence, and a future start year is used as is.
            // This loop has no cap.
            calendar.add(Calendar.YEAR, 1)
        }

        val triggerTime = calendar.timeInMillis

        // 5. 更新数据库并设置闹钟
        updateFollowUpReminderDate(context, followUp.id, triggerTime)
        // 365 days is sent as intervalMillis regardless of leap years.
        setAlarm(context, alarmManager, followUp.id, triggerTime, true, 365L * 24 * 60 * 60 * 1000)

        Log.d("ReminderScheduler",
            " 每年提醒设置成功: followUpId=${followUp.id}, " +
                    "startYear=$startYear, " +
                    "month=$month, day=$dayOfMonth, " +
                    "time=${followUp.reminderTime}, " +
                    "triggerAt=${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(triggerTime)}")
    }

    private fun setAlarm(
        context: Context,
        alarmManager: AlarmManager,
        followUpId: Int,
        triggerAtMillis: Long,
        isRepeating: Boolean,
        intervalMillis: Long = 0
    ) {
        // ReminderReceiver gets these extras on delivery; intervalMillis is added only for
        // repeating alarms.
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("followUpId", followUpId)
            // Note follow-up alarms also carry "followUpId" (ids of another box): this marks a contact's.
            putExtra("isContactFollowUp", true)
            putExtra("isRepeating", isRepeating)
            if (isRepeating) {
                putExtra("intervalMillis", intervalMillis)
            }
        }

        // Request code 300000 + followUpId identifies this record's alarm. FLAG_UPDATE_CURRENT
        // lets a later call for the same id reuse that PendingIntent with new extras, so setting
        // an alarm again replaces the earlier one instead of adding a second.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            300000 + followUpId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 🌟 使用 setExactAndAllowWhileIdle 支持Doze模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later without the exact-alarm grant, no alarm is set. A toast and
            // the system grant screen are posted to the main thread, and the method returns at
            // once without waiting for the user.
            if (!alarmManager.canScheduleExactAlarms()) {
                Log.e("ReminderScheduler", " 没有精确闹钟权限，请在设置中允许")

                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, "需要在系统设置中开启精确闹钟权限才能使用提醒功能", Toast.LENGTH_LONG).show()

                    // 跳转到权限设置页面
                    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        data = Uri.parse("package:${context.packageName}")
                        // Also called with receiver and application contexts (boot, app start).
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                }
                return
            }
        }

        // AlarmManagerCompat picks the exact, idle-allowed call suited to the API level;
        // RTC_WAKEUP reads triggerAtMillis as wall-clock epoch time and wakes the device.
        AlarmManagerCompat.setExactAndAllowWhileIdle(
            alarmManager,
            AlarmManager.RTC_WAKEUP,
            triggerAtMillis,
            pendingIntent
        )
        Log.d("ReminderScheduler", " 精确闹钟设置成功（支持Doze模式）: followUpId=$followUpId, isRepeating=$isRepeating")
        Log.d("ReminderScheduler", "alarm time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(triggerAtMillis)}")
    }

    // 取消提醒
    fun cancelReminder(context: Context, followUpId: Int) {
        // Builds a bare Intent for the same receiver. PendingIntent matching ignores extras, so
        // this finds alarms that setAlarm registered with any extras.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, ReminderReceiver::class.java)

        // 以偏移后的ID作为requestCode
        val offsetIdPendingIntent = PendingIntent.getBroadcast(
            context,
            300000 + followUpId,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        // FLAG_NO_CREATE returns null when no such PendingIntent exists, so a record with no alarm
        // is a no-op. Cancelling the PendingIntent itself as well means a later FLAG_NO_CREATE
        // lookup for this code finds nothing.
        offsetIdPendingIntent?.let {
            alarmManager.cancel(it)
            it.cancel()
        }

        // 同时取消以原始ID作为requestCode的闹钟
        val rawIdPendingIntent = PendingIntent.getBroadcast(
            context,
            followUpId,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        // The raw-id request code is checked too, so alarms registered under the unoffset id are
        // also cleared.
        rawIdPendingIntent?.let {
            alarmManager.cancel(it)
            it.cancel()
        }

    }

    /**
     * 重新设置所有活动提醒
     */
    fun rescheduleAllReminders(context: Context) {
        try {
            // Order matters: alarms for existing records are cancelled first, then flags are
            // repaired, then active unreminded records are scheduled. This way no earlier alarm
            // for those ids survives beside the new ones.
            val notesBox = ObjectBoxDatabase.getInstance(context)
                .boxFor(FollowUpObx::class.java)

            cancelAllReminders(context)

            // 1. 先恢复被孤立的重复提醒
            val remindedNotes = notesBox.query()
                .notNull(FollowUpObx_.reminderDate)
                .equal(FollowUpObx_.isReminded, true)
                .equal(FollowUpObx_.isActiveReminder, true)
                .build().find()

            var fixedCount = 0
            // A repeating record (type above 1) that is marked reminded but has a past date is
            // reset to isReminded false, so the query below schedules it again. A single reminder
            // (type 1) in the same state stays reminded. A null date is read as 0 and counts as
            // past, though the query already excludes nulls.
            remindedNotes.forEach { note ->
                if (note.reminderType > 1 && (note.reminderDate ?: 0L) < System.currentTimeMillis()) {

                    note.isReminded = false
                    // Each record is saved before the second query runs, so that query sees the
                    // reset flags.
                    notesBox.put(note)
                    fixedCount++
                    Log.d("ReminderScheduler", "恢复被孤立的重复提醒: followUpId=${note.id}, type=${note.reminderType}")
                }
            }

            if (fixedCount > 0) {
                Log.d("ReminderScheduler", "数据恢复完成，恢复了 $fixedCount 个被孤立的重复提醒")
            }

            // 查询所有需要提醒的记录
            val reminders = notesBox.query()
                .notNull(FollowUpObx_.reminderDate)
                .equal(FollowUpObx_.isReminded, false)
                .equal(FollowUpObx_.isActiveReminder, true)
                .build().find()

            // FollowUpObx ids are Long and are converted with toInt() to match FollowUp and the
            // request-code arithmetic. Each call may write a new reminderDate back to this same
            // box.
            reminders.forEach { note ->
                // 将 FollowUpObx 实体转换为 FollowUp 数据类
                val followUp = FollowUp(
                    id = note.id.toInt(),
                    contactId = note.contactId.toInt(),
                    systemContactId = note.systemContactId,
                    content = note.content,
                    followDate = note.followDate,
                    reminderDate = note.reminderDate,
                    isReminded = note.isReminded,
                    reminderType = note.reminderType,
                    reminderInterval = note.reminderInterval,
                    reminderIntervalUnit = note.reminderIntervalUnit,
                    reminderWeekDay = note.reminderWeekDay,
                    reminderWeekDays = note.reminderWeekDays,
                    reminderMonthDay = note.reminderMonthDay,
                    reminderMonthDays = note.reminderMonthDays,
                    reminderYearMonth = note.reminderYearMonth,
                    reminderYearDay = note.reminderYearDay,
                    reminderYearStartYear = note.reminderYearStartYear,
                    reminderTime = note.reminderTime,
                    isActiveReminder = note.isActiveReminder
                )
                scheduleExactReminder(context, followUp)
            }

            // The count is of records handed to scheduleExactReminder, not of alarms actually set,
            // since records can return early there.
            Log.d("ReminderScheduler", " 重新设置所有提醒完成，共 ${reminders.size} 个提醒")

        } catch (e: Exception) {
            Log.e("ReminderScheduler", " 重新设置提醒失败: ${e.message}", e)
        }
    }

    /**
     * 取消所有提醒
     */
    fun cancelAllReminders(context: Context) {
        try {
            val notesBox = ObjectBoxDatabase.getInstance(context)
                .boxFor(FollowUpObx::class.java)

            // Every record is visited whatever its reminder state, so a record that never had an
            // alarm still costs two null lookups.
            val allNotes = notesBox.query().order(FollowUpObx_.id).build().find()

            allNotes.forEach { note ->
                cancelReminder(context, note.id.toInt())
            }

            Log.d("ReminderScheduler", " 取消所有提醒完成，共 ${allNotes.size} 个跟进记录")

        } catch (e: Exception) {
            Log.e("ReminderScheduler", " 取消所有提醒失败: ${e.message}", e)
        }
    }

    /**
     * 更新数据库中的提醒时间
     */
    private fun updateFollowUpReminderDate(context: Context, followUpId: Int, newReminderDate: Long) {
        try {
            val followUpBox = ObjectBoxDatabase.getInstance(context).boxFor(FollowUpObx::class.java)
            // A missing id returns null and nothing is written. Otherwise only reminderDate
            // changes, and the whole record is put back.
            val followUp = followUpBox.get(followUpId.toLong())
            followUp?.let {
                it.reminderDate = newReminderDate
                followUpBox.put(it)
                Log.d("ReminderScheduler", "更新跟进记录提醒时间：followUpId=$followUpId, newDate=$newReminderDate")
            }
        } catch (e: Exception) {
            Log.e("ReminderScheduler", "更新跟进记录提醒时间失败：${e.message}", e)
        }
    }
}
