/*
 * Builds the Save button of the follow-up edit dialog as a composable lambda; it reads the
 * dialog's MutableState fields only when clicked. For reminder types 1 to 5 (one-time, interval,
 * weekly, monthly, yearly) it checks the input and works out the epoch millis of the next
 * reminder; any other type gets none. It then copies the FollowUp: isReminded becomes false and
 * fields that belong to other types become null, so switching type clears their old settings. The
 * copy goes to viewModel.updateFollowUp, the draft key for this follow-up is removed from the
 * SharedPreferences, and setting showEditDialog to null closes the dialog. A failed check returns
 * from the click with the dialog still open and nothing saved.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.viewmodel.FollowUpViewModel
import java.time.LocalDateTime

/**
 * 编辑弹窗中的保存按钮，点击后校验提醒设置并保存跟进记录
 */
fun FollowUpEditButtonContent(
    context: Context, followUp: FollowUp, viewModel: FollowUpViewModel,
    followUpDraftPrefs: SharedPreferences,
    editReminderType: MutableState<Int>, editReminderInterval: MutableState<String>,
    editContent: MutableState<String>, editReminderDateTime: MutableState<LocalDateTime?>,
    editReminderIntervalUnit: MutableState<String>, editSelectedWeekDays: MutableState<Set<Int>>,
    editReminderTime: MutableState<String>, editSelectedMonthDays: MutableState<Set<Int>>,
    editSelectedYearStartYear: MutableState<Int?>, editSelectedYearMonth: MutableState<Int>,
    editSelectedYearDay: MutableState<Int>,
    showEditDialog: MutableState<FollowUp?>
): @Composable () -> Unit = {
    Button(onClick = {
        android.util.Log.d("EditDialog", "点击保存按钮")
        val typeVal = editReminderType.value
        if (typeVal == 2 && editReminderInterval.value.isBlank()) {
            // The interval type needs its count before anything else; this toast and early return
            // save nothing.
            android.widget.Toast.makeText(context, "请填写间隔时间", android.widget.Toast.LENGTH_SHORT).show()
            return@Button
        }
        if (editContent.value.isBlank()) {
            // Blank content only logs here with no toast, because the button's enabled flag
            // already follows the same rule.
            android.util.Log.d("EditDialog", "内容为空，不允许保存")
            return@Button
        }
        android.util.Log.d("EditDialog", "提醒类型: $typeVal")

        var reminderTime: String? = null
        var reminderWeekDaysString: String? = null
        var firstWeekDay: Int? = null
        var reminderMonthDaysString: String? = null
        var firstMonthDay: Int? = null
        var intervalMillis: Long? = null

        val nextReminderTime = when (typeVal) {
            // A one-time reminder turns the chosen LocalDateTime into epoch millis in the device's
            // default zone; with no date picked, reminderDate is saved as null while the type
            // stays 1.
            1 -> {
                if (editReminderDateTime.value != null) {
                    val millis = editReminderDateTime.value!!.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
                    android.util.Log.d("EditDialog", "单次提醒时间: $millis")
                    millis
                } else null
            }
            2 -> {
                // An interval reminder keeps the picked date as its first reminder, and the step
                // between reminders goes into intervalMillis.
                if (editReminderDateTime.value == null || editReminderInterval.value.isBlank()) null
                else {
                    val originalTime = editReminderDateTime.value!!.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
                    // Text that is not a number keeps the dialog open and saves nothing.
                    val interval = editReminderInterval.value.toIntOrNull() ?: run {
                        android.widget.Toast.makeText(context, "请填写间隔时间", android.widget.Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    // Maps the unit text to milliseconds; for example, 3 with "小时" gives 3 * 3600
                    // * 1000 = 10,800,000. Months and years store the count times -1 and times -2,
                    // so 3 months saves -3 and 3 years saves -6. Any other unit text is treated as
                    // minutes.
                    val result = when (editReminderIntervalUnit.value) {
                        "分钟" -> interval * 60 * 1000L
                        "小时" -> interval * 3600 * 1000L
                        "天" -> interval * 86400 * 1000L
                        "周" -> interval * 7 * 86400 * 1000L
                        // 按月、按年时存为负值
                        "月" -> interval * -1L
                        "年" -> interval * -2L
                        else -> interval * 60 * 1000L
                    }
                    // intervalMillis is set only in this branch, so every other type saves
                    // reminderInterval as null.
                    intervalMillis = result
                    android.util.Log.d("EditDialog", "间隔提醒: ${result}ms")
                    originalTime
                }
            }
            3 -> {
                if (editSelectedWeekDays.value.isEmpty()) {
                    android.widget.Toast.makeText(context, "请至少选择一天", android.widget.Toast.LENGTH_SHORT).show()
                    android.util.Log.d("EditDialog", "每周提醒：未选择日期")
                    return@Button
                }

                // The saved list is sorted and comma-joined, so {5, 1, 3} becomes "1,3,5".
                // firstWeekDay takes the set's first element in iteration order, not the smallest
                // day.
                val weekDays = editSelectedWeekDays.value.sorted()
                reminderWeekDaysString = weekDays.joinToString(",")
                firstWeekDay = editSelectedWeekDays.value.firstOrNull() ?: 1

                reminderTime = editReminderTime.value
                // Time text without exactly one colon is rejected. Parts that are not numbers fall
                // back to 9 and 0, so "ab:cd" schedules 09:00, while reminderTime still stores the
                // raw text.
                val timeParts = editReminderTime.value.split(":")
                if (timeParts.size != 2) {
                    android.widget.Toast.makeText(context, "请设置提醒时间", android.widget.Toast.LENGTH_SHORT).show()
                    android.util.Log.d("EditDialog", "每周提醒：时间格式错误")
                    return@Button
                }

                val hour = timeParts.getOrNull(0)?.toIntOrNull() ?: 9
                val minute = timeParts.getOrNull(1)?.toIntOrNull() ?: 0

                val calendar = java.util.Calendar.getInstance()
                // Calendar counts Sunday as 1 through Saturday as 7, but the dialog counts Monday
                // as 1 through Sunday as 7, so the when below converts each chosen day.
                val currentDayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK)
                val currentHour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(java.util.Calendar.MINUTE)

                var nearestDay = Int.MAX_VALUE
                // Each chosen day gives the days ahead of today modulo 7, and the smallest wins.
                // Example: today is Wednesday (Calendar 4) at 10:00 and Monday and Wednesday are
                // chosen at 09:30. Monday (Calendar 2) gives 2 - 4 = -2, which becomes 5.
                // Wednesday gives 0, which becomes 7 because 10:00 is past 09:30. The nearest is 5
                // days.
                for (day in editSelectedWeekDays.value) {
                    val androidDay = when (day) {
                        1 -> java.util.Calendar.MONDAY // 1 = 周一
                        2 -> java.util.Calendar.TUESDAY // 2 = 周二
                        3 -> java.util.Calendar.WEDNESDAY // 3 = 周三
                        4 -> java.util.Calendar.THURSDAY // 4 = 周四
                        5 -> java.util.Calendar.FRIDAY // 5 = 周五
                        6 -> java.util.Calendar.SATURDAY // 6 = 周六
                        7 -> java.util.Calendar.SUNDAY // 7 = 周日
                        else -> continue
                    }

                    // 计算这一天距离下一次提醒的天数
                    var daysUntil = androidDay - currentDayOfWeek
                    if (daysUntil < 0) daysUntil += 7

                    // 如果是今天，需要检查时间是否已过
                    if (daysUntil == 0) {
                        // An equal hour and minute does not count as passed, so a reminder for the
                        // current minute is scheduled today.
                        if (currentHour > hour || (currentHour == hour && currentMinute > minute)) {
                            daysUntil = 7 // 今天时间已过，下次是下周
                        }
                    }

                    if (daysUntil < nearestDay) {
                        nearestDay = daysUntil
                    }
                }

                // nearestDay stays at MAX_VALUE only when every chosen value lies outside 1..7 and
                // was skipped by continue.
                if (nearestDay == Int.MAX_VALUE) {
                    android.widget.Toast.makeText(context, "请至少选择一天", android.widget.Toast.LENGTH_SHORT).show()
                    android.util.Log.d("EditDialog", "每周提醒：未选择日期")
                    return@Button
                }

                // Moves from now by the chosen number of days, then sets the clock time and zeroes
                // seconds and millis to get the exact local moment.
                calendar.add(java.util.Calendar.DAY_OF_YEAR, nearestDay)
                calendar.set(java.util.Calendar.HOUR_OF_DAY, hour)
                calendar.set(java.util.Calendar.MINUTE, minute)
                calendar.set(java.util.Calendar.SECOND, 0)
                calendar.set(java.util.Calendar.MILLISECOND, 0)

                val nextReminderTime = calendar.timeInMillis
                android.util.Log.d("EditDialog", "每周提醒: $reminderWeekDaysString, 时间: $reminderTime, 下次: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(nextReminderTime)}")
                nextReminderTime
            }
            4 -> {
                if (editSelectedMonthDays.value.isEmpty()) {
                    android.widget.Toast.makeText(context, "请至少选择一天", android.widget.Toast.LENGTH_SHORT).show()
                    android.util.Log.d("EditDialog", "每月提醒：未选择日期")
                    return@Button
                }

                // Works like the weekly branch: the string is sorted, and firstMonthDay comes from
                // the set's iteration order.
                val monthDays = editSelectedMonthDays.value.sorted()
                reminderMonthDaysString = monthDays.joinToString(",")
                firstMonthDay = editSelectedMonthDays.value.firstOrNull() ?: 1

                reminderTime = editReminderTime.value

                val calendar = java.util.Calendar.getInstance()

                val currentDay = calendar.get(java.util.Calendar.DAY_OF_MONTH)
                val currentHour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(java.util.Calendar.MINUTE)

                // 解析提醒时间
                val timeParts = editReminderTime.value.split(":")
                // There is no colon check here, so missing or non-numeric parts default to 09:00.
                val hour = timeParts.getOrNull(0)?.toIntOrNull() ?: 9
                val minute = timeParts.getOrNull(1)?.toIntOrNull() ?: 0

                // 计算下一个提醒日期
                val todayReminders = monthDays.filter { day ->
                    // 检查今天的提醒是否已过
                    if (day > currentDay) {
                        true // 未来日期
                    } else if (day == currentDay) {
                        // 今天的日期，检查时间是否已过
                        currentHour < hour || (currentHour == hour && currentMinute <= minute)
                    } else {
                        false // 已过的日期
                    }
                }.sorted()

                // 确定下一个提醒日期
                val nextDay = if (todayReminders.isNotEmpty()) {
                    // Takes the earliest day still ahead in this month; today's day counts when
                    // the reminder time is now or later. Example: today is the 20th at 15:00, with
                    // days 5, 20 and 25 at 14:00. Day 20 has passed, so the 25th of this month is
                    // used. With only days 5 and 10, nothing remains, so the month advances and
                    // day 5 is used.
                    todayReminders.first()
                } else {
                    // 所有日期都已过，下次在下个月
                    calendar.add(java.util.Calendar.MONTH, 1)
                    // The month is advanced before the day is set, so the getActualMaximum clamp
                    // below measures the next month's length.
                    monthDays.minOrNull() ?: 1
                }

                // A day past the end of the month falls on its last day. For example, 31 set in
                // April becomes April 30.
                calendar.set(java.util.Calendar.DAY_OF_MONTH, minOf(nextDay, calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)))
                // Seconds and millis are zeroed so the reminder falls exactly on the chosen
                // minute.
                calendar.set(java.util.Calendar.HOUR_OF_DAY, hour)
                calendar.set(java.util.Calendar.MINUTE, minute)
                calendar.set(java.util.Calendar.SECOND, 0)
                calendar.set(java.util.Calendar.MILLISECOND, 0)

                val nextReminderTime = calendar.timeInMillis
                android.util.Log.d("EditDialog", "每月提醒: $reminderMonthDaysString, 时间: $reminderTime, 下次: $nextReminderTime")
                nextReminderTime
            }
            5 -> {
                // Only the start year is checked; month and day come straight from their states.
                if (editSelectedYearStartYear.value == null) {
                    android.widget.Toast.makeText(context, "请选择起始年份", android.widget.Toast.LENGTH_SHORT).show()
                    return@Button
                }

                val month = editSelectedYearMonth.value
                val day = editSelectedYearDay.value
                val startYear = editSelectedYearStartYear.value!!
                reminderTime = editReminderTime.value
                val calendar = java.util.Calendar.getInstance()
                val currentMonth = calendar.get(java.util.Calendar.MONTH) + 1
                val currentDay = calendar.get(java.util.Calendar.DAY_OF_MONTH)

                val timeParts = editReminderTime.value.split(":")
                val hour = timeParts.getOrNull(0)?.toIntOrNull() ?: 9
                val minute = timeParts.getOrNull(1)?.toIntOrNull() ?: 0

                calendar.set(java.util.Calendar.YEAR, startYear)
                calendar.set(java.util.Calendar.MONTH, month - 1)
                calendar.set(java.util.Calendar.DAY_OF_MONTH, day)
                calendar.set(java.util.Calendar.HOUR_OF_DAY, hour)
                calendar.set(java.util.Calendar.MINUTE, minute)
                calendar.set(java.util.Calendar.SECOND, 0)
                calendar.set(java.util.Calendar.MILLISECOND, 0)

                // If that date has already passed, years are added until it is no longer past.
                val nextReminderTime = if (calendar.timeInMillis < System.currentTimeMillis()) {
                    // Adds one year at a time until the date is not earlier than now. A start year
                    // N years back needs N additions if this year's date is still ahead, or N + 1
                    // if it has passed.
                    while (calendar.timeInMillis < System.currentTimeMillis()) calendar.add(java.util.Calendar.YEAR, 1)
                    calendar.timeInMillis
                } else {
                    // A start date still in the future is kept as it is, so the first reminder can
                    // be years away.
                    calendar.timeInMillis
                }
                android.util.Log.d("EditDialog", "每年提醒: ${startYear}年${month}月${day}日, 时间: $reminderTime, 下次: $nextReminderTime")
                nextReminderTime
            }
            else -> null
        }

        val updatedFollowUp = followUp.copy(
            content = editContent.value.trim(),
            reminderDate = nextReminderTime,
            isReminded = false,
            reminderType = editReminderType.value,
            reminderInterval = intervalMillis,
            reminderIntervalUnit = if (editReminderType.value == 2) editReminderIntervalUnit.value else null,
            reminderWeekDay = firstWeekDay,
            reminderWeekDays = reminderWeekDaysString,
            reminderMonthDay = firstMonthDay,
            reminderMonthDays = reminderMonthDaysString,
            reminderYearMonth = if (editReminderType.value == 5) editSelectedYearMonth.value else null,
            reminderYearDay = if (editReminderType.value == 5) editSelectedYearDay.value else null,
            reminderYearStartYear = if (editReminderType.value == 5) editSelectedYearStartYear.value else null,
            reminderTime = reminderTime,
            isActiveReminder = editReminderType.value > 0
        )

        android.util.Log.d("EditDialog", "保存跟进记录: id=${followUp.id}, type=${editReminderType.value}, monthDays=$reminderMonthDaysString")

        viewModel.updateFollowUp(updatedFollowUp)

        // 清除草稿并关闭对话框
        followUpDraftPrefs
            .edit()
            .remove("contact_followup_edit_draft_${followUp.id}")
            .apply()

        android.widget.Toast.makeText(context, "保存成功", android.widget.Toast.LENGTH_SHORT).show()
        showEditDialog.value = null
    }, enabled = editContent.value.isNotBlank()) {
        // The enabled flag reads editContent during composition, so the button turns disabled
        // again whenever the content becomes blank.
        Text("保存")
    }
}
