/*
 * Turns a NoteReminder into a short Chinese display string. formatReminderText switches on
 * reminderType 1 to 5 (one-off date, repeating interval, weekdays, days of month, yearly date) and
 * passes interval reminders to formatIntervalText. Unknown types give an empty string, as do types
 * 1 and 2 when their required field is null. The object holds no state.
 */
package com.ralrevo.plus.utils

import com.ralrevo.plus.data.model.NoteReminder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

object ReminderTextFormat {
    fun formatIntervalText(interval: Long, unit: String?): String {
        return when {
            // Negative intervals encode month/year counts; without a unit, odd values mean months and even values mean half as many years
            interval < 0 -> {
                val n = abs(interval).toInt()
                when {
                    unit == "月" || (unit == null && n % 2 == 1) -> "${n}个月"
                    unit == "年" || (unit == null && n % 2 == 0) -> "${n / 2}年"
                    else -> "$n${unit ?: ""}"
                }
            }
            // An explicit week unit always forces weeks; with no unit, only exact multiples of
            // 604,800,000 ms count, e.g. 1,209,600,000 gives "2周".
            unit == "周" || (unit == null && interval > 0 && interval % (7 * 24 * 60 * 60 * 1000) == 0L) -> {
                val weeks = interval / (7 * 24 * 60 * 60 * 1000)
                "${weeks}周"
            }
            // Partial minutes are floored, so 90,000 ms gives "1分钟" and zero gives "0分钟".
            interval < 3600_000L -> {
                val minutes = interval / 60_000L
                "${minutes}分钟"
            }
            interval < 24 * 3600_000L -> {
                val hours = interval / 3600_000L
                val minutes = (interval % 3600_000L) / 60_000L
                // For example, 5,400,000 ms is 1 hour plus 30 minutes, giving "1小时30分钟".
                if (minutes == 0L) "$hours" + "小时" else "$hours" + "小时" + "$minutes" + "分钟"
            }
            interval < 7 * 24 * 3600_000L -> {
                val days = interval / (24 * 3600_000L)
                val hours = (interval % (24 * 3600_000L)) / 3600_000L
                // Any remainder under an hour is dropped.
                if (hours == 0L) "$days" + "天" else "$days" + "天" + "$hours" + "小时"
            }
            else -> {
                val weeks = interval / (7 * 24 * 3600_000L)
                val days = (interval % (7 * 24 * 3600_000L)) / (24 * 3600_000L)
                if (days == 0L) "$weeks" + "周" else "$weeks" + "周" + "$days" + "天"
            }
        }
    }

    fun formatReminderText(reminder: NoteReminder): String {
        return when (reminder.reminderType) {
            1 -> {
                val timeStr = reminder.reminderDate
                if (timeStr != null) {
                    // The epoch milliseconds are shown in the device's default time zone.
                    val date = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeStr), ZoneId.systemDefault())
                    "提醒: " + date.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
                } else ""
            }
            2 -> {
                val interval = reminder.reminderInterval ?: return ""
                val unit = reminder.reminderIntervalUnit
                "每" + formatIntervalText(interval, unit) + "提醒"
            }
            3 -> {
                // Index 0 is blank so that 1 maps to Monday and 7 to Sunday; numbers outside 1 to
                // 7 are dropped by getOrNull.
                val days = listOf("", "周一", "周二", "周三", "周四", "周五", "周六", "周日")
                val weekDays = reminder.reminderWeekDays?.let { raw ->
                    if (raw.isBlank()) "" else {
                        // Non-numeric tokens are skipped rather than failing.
                        val ds = raw.split(",").mapNotNull { it.trim().toIntOrNull() }
                        ds.sorted().mapNotNull { days.getOrNull(it) }.joinToString("、")
                    }
                } ?: ""
                val time = reminder.reminderTime ?: ""
                "每周$weekDays" + time + "提醒"
            }
            4 -> {
                val days = reminder.reminderMonthDays?.let { raw ->
                    if (raw.isBlank()) "" else {
                        val ds = raw.split(",").mapNotNull { it.trim().toIntOrNull() }
                        // Days are sorted but not range-checked, and duplicates are kept.
                        ds.sorted().joinToString("、") { it.toString() + "号" }
                    }
                } ?: ""
                val time = reminder.reminderTime ?: ""
                "每月$days" + time + "提醒"
            }
            5 -> {
                // A missing month or day is shown as 0.
                val month = reminder.reminderYearMonth ?: 0
                val day = reminder.reminderYearDay ?: 0
                val time = reminder.reminderTime ?: ""
                "每年" + month + "月" + day + "号" + time + "提醒"
            }
            else -> ""
        }
    }
}
