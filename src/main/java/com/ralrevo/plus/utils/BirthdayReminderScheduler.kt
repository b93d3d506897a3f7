/*
 * Schedules, cancels and rebuilds exact wake-up alarms for contact birthdays.
 * scheduleBirthdayReminder parses a YYYY-MM-DD birthday and an HH:mm time, works out the next
 * trigger moment as a solar date or through LunarCalendar, and registers a broadcast PendingIntent
 * aimed at BirthdayReminderReceiver. Each contact's alarm is keyed by the request code contactId +
 * 20000, so scheduling again replaces the earlier alarm, and cancelBirthdayReminder finds it by
 * the same key. rescheduleAllBirthdays reads the enabled contacts from ObjectBox and schedules
 * each one in turn. Every method catches and logs its exceptions instead of throwing them.
 */
package com.ralrevo.plus.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.data.model.ContactObx_
import com.ralrevo.plus.receiver.BirthdayReminderReceiver
import java.util.Calendar

/**
 * 生日提醒调度器
 * 使用AlarmManager设置精确的生日提醒
 */
object BirthdayReminderScheduler {
    
    /**
     * 为联系人设置生日提醒（支持提前提醒）
     * @param context Context
     * @param contactId 联系人ID
     * @param contactName 联系人姓名
     * @param birthday 生日（格式：YYYY-MM-DD）
     * @param isLunar 是否是农历生日
     * @param reminderTime 提醒时间（格式：HH:mm）
     * @param advanceDays 提前提醒天数（0表示当天提醒）
     */
    fun scheduleBirthdayReminder(
        context: Context, 
        contactId: Int, 
        contactName: String, 
        birthday: String, 
        isLunar: Boolean = false, 
        reminderTime: String = "09:00",
        advanceDays: Int = 0
    ) {
        // Any failure, such as a NumberFormatException from a non-numeric part, is caught at the
        // end and logged, and then no alarm is set.
        try {
            // 解析生日
            val parts = birthday.split("-")
            // The date must split into exactly three dash-separated parts: "1990-05-12" passes,
            // while "1990/05/12" gives a single part and returns early.
            if (parts.size != 3) {
                Log.w("BirthdayScheduler", "生日格式错误: $birthday")
                return
            }
            
            // The birth year only has to parse; the trigger date is built from the current year
            // plus the stored month and day.
            val year = parts[0].toInt()
            val month = parts[1].toInt()
            val day = parts[2].toInt()
            
            // 解析提醒时间
            val timeParts = reminderTime.split(":")
            // A reminderTime without a colon falls back to 09:00, and any parts after the minute
            // are ignored.
            val hour = if (timeParts.size >= 2) timeParts[0].toInt() else 9
            val minute = if (timeParts.size >= 2) timeParts[1].toInt() else 0
            
            // 计算下次生日
            val calendar = Calendar.getInstance()
            val currentYear = calendar.get(Calendar.YEAR)
            
            // For a lunar birthday, month and day are read as lunar values in the current year,
            // and the Date returned replaces the calendar's whole time.
            if (isLunar) {
                // 农历生日：提取月和日，然后计算今年农历生日对应的公历日期
                val thisYearLunarDate = LunarCalendar.lunarToSolar(currentYear, month, day, false)
                calendar.time = thisYearLunarDate
            } else {
                // 公历生日：直接设置
                calendar.set(Calendar.YEAR, currentYear)
                // Calendar months are zero-based, so May (5) becomes 4. The default Calendar is
                // lenient, so an out-of-range day rolls over; for example, February 30 in a
                // non-leap year becomes March 2.
                calendar.set(Calendar.MONTH, month - 1)
                calendar.set(Calendar.DAY_OF_MONTH, day)
            }
            
            // 设置触发时间
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            
            // 根据提前提醒天数计算触发时间
            if (advanceDays > 0) {
                // For example, a June 10 birthday at 09:00 with advanceDays 3 fires on June 7 at
                // 09:00, and add also crosses month boundaries. Zero or negative values mean a
                // same-day reminder.
                calendar.add(Calendar.DAY_OF_MONTH, -advanceDays)
            }
            
            // 如果时间已过，设置为下一年
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                val nextYear = currentYear + 1
                if (isLunar) {
                    // A lunar date cannot simply add a year. The solar date is recomputed for the
                    // year after the current year, and then the time and advance offset
                    // are applied again, because setting calendar.time overwrote them.
                    val nextYearLunarDate = LunarCalendar.lunarToSolar(nextYear, month, day, false)
                    calendar.time = nextYearLunarDate
                    calendar.set(Calendar.HOUR_OF_DAY, hour)
                    calendar.set(Calendar.MINUTE, minute)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    if (advanceDays > 0) {
                        calendar.add(Calendar.DAY_OF_MONTH, -advanceDays)
                    }
                } else {
                    // A solar reminder keeps its time and its advance offset when a year is added,
                    // because the shifted reminder date itself moves forward.
                    calendar.add(Calendar.YEAR, 1)
                }
            }
            
            val dateStr = if (advanceDays > 0) {
                val advanceText = "提前${advanceDays}天"
                "$advanceText"
            } else ""
            
            Log.d("BirthdayScheduler", "设置生日提醒: contactId=$contactId, birthday=$birthday (${if (isLunar) "农历" else "公历"}), reminderTime=$reminderTime, advanceDays=$advanceDays, triggerTime=${calendar.time}")
            
            // 创建广播Intent
            val intent = Intent(context, BirthdayReminderReceiver::class.java).apply {
                putExtra("contactId", contactId)
                putExtra("contactName", contactName)
                putExtra("birthday", birthday)
                putExtra("advanceDays", advanceDays)
            }

            // 为每个联系人创建唯一的requestCode
            val requestCode = contactId + 20000
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device, and this call fires
            // even in Doze. A SecurityException, which newer Android versions raise when exact
            // alarms are not permitted, is caught and logged below.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )
            
            Log.d("BirthdayScheduler", "生日提醒设置成功: contactId=$contactId")
        } catch (e: Exception) {
            Log.e("BirthdayScheduler", "设置生日提醒失败: ${e.message}", e)
        }
    }
    
    /**
     * 取消生日提醒
     * @param context Context
     * @param contactId 联系人ID
     */
    fun cancelBirthdayReminder(context: Context, contactId: Int) {
        try {
            // The key must match the scheduling code. Extras play no part in PendingIntent
            // matching, so a bare Intent to the same receiver finds the scheduled one.
            val requestCode = contactId + 20000
            val intent = Intent(context, BirthdayReminderReceiver::class.java)
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling a
            // contact that has no reminder does nothing.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            
            pendingIntent?.let {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.cancel(it)
                // Cancelling the PendingIntent itself as well as the alarm makes later
                // FLAG_NO_CREATE lookups return null.
                it.cancel()
                Log.d("BirthdayScheduler", "取消生日提醒: contactId=$contactId")
            }
        } catch (e: Exception) {
            Log.e("BirthdayScheduler", "取消生日提醒失败: ${e.message}", e)
        }
    }
    
    /**
     * 重新调度所有联系人的生日提醒
     * @param context Context
     */
    fun rescheduleAllBirthdays(context: Context) {
        try {
            val database = ObjectBoxDatabase.getInstance(context)
            val contactBox = database.boxFor(ContactObx::class.java)
            
            // Blank birthday strings still pass this non-null filter, so they are skipped in the
            // loop.
            val contacts = contactBox.query()
                .equal(ContactObx_.birthdayReminderEnabled, true)
                .notNull(ContactObx_.birthday)
                .build()
                .find()

            var count = 0
            for (contact in contacts) {
                val birthday = contact.birthday
                if (!birthday.isNullOrBlank()) {
                    // The Long entity id is narrowed to Int. Callers of cancelBirthdayReminder
                    // must narrow it the same way to reach the same key.
                    val contactId = contact.id.toInt()
                    val reminderTime = contact.birthdayReminderTime ?: "09:00"
                    // Each call catches its own errors, so one malformed birthday does not stop
                    // the loop. As a result, count tallies attempts, not alarms actually set.
                    scheduleBirthdayReminder(
                        context, contactId, contact.name, birthday,
                        contact.birthdayIsLunar, reminderTime, contact.birthdayAdvanceDays
                    )
                    count++
                }
            }

            Log.d("BirthdayScheduler", "重新调度所有生日提醒完成：count=$count")
        } catch (e: Exception) {
            Log.e("BirthdayScheduler", "重新调度所有生日提醒失败: ${e.message}", e)
        }
    }
}
