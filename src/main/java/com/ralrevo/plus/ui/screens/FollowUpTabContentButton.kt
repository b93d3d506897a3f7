/*
 * Renders the confirm button of the add-follow-up dialog and, on click, turns the dialog's inputs
 * into a saved follow-up. The click reads the MutableState fields that the caller shares with the
 * dialog and checks the interval and start-year inputs. It then converts the chosen reminder type
 * into a next-trigger epoch-millisecond timestamp plus the per-type fields to persist, and hands
 * the resulting FollowUp to the view model. After that it removes the contact's draft from
 * SharedPreferences, writes default values back into the shared state and hides the dialog. The
 * order matters, because the FollowUp is built from the state before that state is reset.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.viewmodel.FollowUpViewModel
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Calendar

// 添加跟进对话框的确认按钮
class FollowUpTabContentButton (
    private val context: Context, // 需要 Context 用于 Toast
    private val contactId: Int,
    private val systemContactId: String?,
    private val viewModel: FollowUpViewModel, // 需要 ViewModel 来保存提醒
    private val followUpDraftPrefs: SharedPreferences,
    // 需要访问对话框中的状态以获取用户输入的提醒设置
    private val reminderType: MutableState<Int>,
    private val reminderInterval: MutableState<String>,
    private val followUpContent: MutableState<String>,
    private val reminderDateTime: MutableState<LocalDateTime?>,
    private val reminderIntervalUnit: MutableState<String>, // 获取时间间隔单位
    private val selectedWeekDays: MutableState<Set<Int>>, // 选中的周天集合
    private val reminderTime: MutableState<String>, // 需要获取选中的时间
    private val selectedMonthDays: MutableState<Set<Int>>, // 获取选中的月天集合
    private val selectedYearStartYear: MutableState<Int?>, // 获取年提醒的起始年份
    private val selectedYearMonth: MutableState<Int>, // 获取选中的年月
    private val selectedYearDay: MutableState<Int>, // 获取选中的年日
    private val selectedWeekDay: MutableState<Int>, // 获取选中的周天索引
    private val selectedMonthDay: MutableState<Int>, // 获取选中的月天索引
    private val showAddDialog: MutableState<Boolean> // 需要访问对话框显示状态来控制关闭
) {

    /**
     * Callers render the button by invoking the instance like a function; all the work happens in
     * onClick, and the enabled flag is recomputed from followUpContent on each recomposition.
     */
    @Composable
    operator fun invoke() {
        //保存并关闭
        Button(
            onClick = saveAndClose@ {
                // 验证间隔时间是否填写正确
                if (reminderType.value == 2 && reminderInterval.value.isBlank()) {
                    Toast.makeText(context, "请填写间隔时间", Toast.LENGTH_SHORT).show()
                    return@saveAndClose // 阻止保存
                }
                // 内容不能为空
                if (followUpContent.value.isNotBlank()) {
                    // --- 保存跟进记录和提醒 ---
                    // 这里需要计算提醒时间戳，并传递给 ViewModel
                    var reminderTimestamp: Long? = null
                    // Each of these holders stays null unless the branch for the chosen reminder
                    // type sets it, so the saved FollowUp carries only the fields that belong to
                    // that type.
                    var intervalMillis: Long? = null
                    var savedIntervalUnit: String? = null // 用于保存到数据库
                    var savedWeekDay: Int? = null // 保存第一个选中的周天
                    var savedWeekDays: String? = null // 保存选中的周天（逗号分隔字符串）
                    var savedMonthDays: String? = null // 用于保存月提醒的选中月天（逗号分隔字符串）
                    var savedYearMonth: Int? = null // 用于保存到数据库的年提醒月份
                    var savedYearDay: Int? = null // 用于保存到数据库的年提醒日期
                    var savedYearStartYear: Int? = null // 用于保存到数据库的年提醒起始年份
                    var savedReminderTime: String? = null // 用于保存到数据库的提醒时间（HH:mm）
                    var savedMonthDay: Int? = null // 月提醒的日期（第一个选中的月天）

                    // Type 0, the value written back on reset, matches no branch, so that
                    // follow-up is saved with a null reminderDate and null reminder fields.
                    when (reminderType.value) {
                        1 -> { // 单次提醒
                            // A missing date gives a null timestamp rather than an error.
                            reminderTimestamp =
                                reminderDateTime.value?.atZone(ZoneId.systemDefault())?.toInstant()
                                    ?.toEpochMilli()
                        }

                        2 -> { // 间隔提醒
                            val startDateTime = reminderDateTime.value
                            // Without a start date, neither the timestamp nor the interval is
                            // computed and both stay null, but the unit is still saved below.
                            if (startDateTime != null) {
                                reminderTimestamp =
                                    startDateTime.atZone(ZoneId.systemDefault()).toInstant()
                                        .toEpochMilli() // 使用当前选择的日期时间作为起始
                                // Interval text that is not a number becomes 0, which gives a zero
                                // interval.
                                val intervalValue = reminderInterval.value.toIntOrNull() ?: 0
                                val unit = reminderIntervalUnit.value // 获取时间间隔单位
                                // Fixed units become milliseconds; for example, 2 with 小时 gives
                                // 2*60*60*1000 = 7,200,000. Months and years are stored as
                                // negative markers instead: 3 months gives -3 and 3 years gives
                                // -6. An unknown unit is treated as minutes.
                                intervalMillis = when (unit) {
                                    "分钟" -> intervalValue * 60 * 1000L
                                    "小时" -> intervalValue * 60 * 60 * 1000L
                                    "天" -> intervalValue * 24 * 60 * 60 * 1000L
                                    "周" -> intervalValue * 7 * 24 * 60 * 60 * 1000L
                                    "月" -> intervalValue.toLong() * -1 // 月特殊处理，用负数标记
                                    "年" -> intervalValue.toLong() * -2 // 年特殊处理，用负数标记
                                    else -> intervalValue * 60 * 1000L // 默认分钟
                                }
                            }
                            savedIntervalUnit = reminderIntervalUnit.value // 保存单位到数据库
                        }

                        3 -> { // 每周提醒
                            // 每周提醒，需要找到选中的星期几的下一个具体日期和指定时间
                            val selectedDaysSet = selectedWeekDays.value // 获取选中的天集合
                            // The whole selection is stored sorted, so {5, 1, 3} becomes "1,3,5".
                            savedWeekDays =
                                selectedDaysSet.sorted().joinToString(",") // 保存选中的周天字符串
                            // This is the first element in the set's iteration order, not
                            // necessarily the smallest; an empty set stores 1.
                            savedWeekDay = selectedDaysSet.firstOrNull() ?: 1 // 获取第一个选中的天，默认为1
                            savedReminderTime = reminderTime.value // 每周提醒保存提醒时间

                            // 计算下一次提醒时间戳和时间
                            val timeParts = reminderTime.value.split(":")
                            // A time that does not split into exactly two parts leaves
                            // reminderTimestamp null; parts that cannot be parsed fall back to
                            // 09:00.
                            if (timeParts.size == 2) {
                                val hour = timeParts[0].toIntOrNull() ?: 9 // 默认9点
                                val minute = timeParts[1].toIntOrNull() ?: 0 // 默认0分
                                val calendar = Calendar.getInstance()
                                // Calendar numbers Sunday as 1 through Saturday as 7, while the
                                // dialog numbers Monday as 1 through Sunday as 7, which is why the
                                // mapping below is needed.
                                val currentDayOfWeek =
                                    calendar.get(Calendar.DAY_OF_WEEK) // 获取当前星期几 (Calendar.SUNDAY 是 1)
                                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                                val currentMinute = calendar.get(Calendar.MINUTE)

                                // 找到最近的一个选中的天
                                var minDaysToAdd = Int.MAX_VALUE // 初始化为最大值，确保能找到最小值

                                // 遍历所有选中的天，计算需要添加的天数
                                selectedDaysSet.forEach { selectedDay ->
                                    // 将选中的星期几索引 (1-7, 周一=1, 周日=7) 转换为 java.util.Calendar 的常量 (周日=1, 周一=2, ..., 周六=7)
                                    val targetCalendarDay = when (selectedDay) {
                                        1 -> Calendar.MONDAY // 周一
                                        2 -> Calendar.TUESDAY // 周二
                                        3 -> Calendar.WEDNESDAY // 周三
                                        4 -> Calendar.THURSDAY // 周四
                                        5 -> Calendar.FRIDAY // 周五
                                        6 -> Calendar.SATURDAY // 周六
                                        7 -> Calendar.SUNDAY // 周日
                                        else -> return@forEach // 无效索引跳过
                                    }

                                    // 计算目标天与当前天的差值，并转换为 0 到 6 的范围
                                    var daysToAdd = targetCalendarDay - currentDayOfWeek
                                    // For example, if today is Wednesday (4) and Monday is
                                    // selected, Monday maps to 2, so 2 - 4 = -2, which becomes 5
                                    // days ahead.
                                    if (daysToAdd < 0) {
                                        daysToAdd += 7 // 如果差值为负，加上 7 天，使其变为下一周的对应天
                                    }

                                    // 如果计算出的天数为 0 (即今天是选中的天)，检查当前时间是否已经过了设置的时间
                                    if (daysToAdd == 0) {
                                        // Today counts only while the set time has not passed, and
                                        // a check in the same minute still counts. For example,
                                        // Wednesday 09:00 checked on Wednesday at 10:15 becomes 7
                                        // days ahead.
                                        if (currentHour > hour || (currentHour == hour && currentMinute > minute)) {
                                            // 如果今天是选中的天，但当前时间已经过了设置的时间，则本周剩余时间不再提醒，需要等到下周的对应天，所以加 7 天
                                            daysToAdd = 7
                                        }
                                    }

                                     if (daysToAdd < minDaysToAdd) {
                                         minDaysToAdd = daysToAdd
                                     }
                                }

                                // MAX_VALUE remains only when the set was empty or none of its
                                // indices fell within 1..7.
                                if (minDaysToAdd != Int.MAX_VALUE) {
                                     calendar.add(
                                         Calendar.DAY_OF_YEAR,
                                         minDaysToAdd
                                     ) // 将日期增加到找到的最小天数

                                     // The time is applied after the date moves, and seconds and
                                     // milliseconds are zeroed so that the trigger falls exactly
                                     // on the minute.
                                     calendar.set(Calendar.HOUR_OF_DAY, hour)
                                     calendar.set(Calendar.MINUTE, minute)
                                     calendar.set(Calendar.SECOND, 0)
                                     calendar.set(Calendar.MILLISECOND, 0)
                                     reminderTimestamp = calendar.timeInMillis
                                } else {
                                    reminderTimestamp = null // 找不到下一个提醒时间
                                }
                            }
                        }

                        4 -> { // 每月提醒
                            // 保存选中的月日集合字符串
                            val selectedMonthDaysSet = selectedMonthDays.value
                            savedMonthDays = selectedMonthDaysSet.sorted().joinToString(",") // 保存选中的月天字符串
                            savedMonthDay =
                                selectedMonthDaysSet.firstOrNull() // 保存第一个选中的月天作为 monthDay 字段的值
                                ?: 1 // 如果集合为空，默认保存1
                            savedReminderTime = reminderTime.value // 每月提醒保存提醒时间

                            // 计算下一个提醒时间戳
                            val monthTimeParts = reminderTime.value.split(":")

                            // An hour or minute that cannot be parsed falls back to 09:00.
                            val hour = monthTimeParts[0].toIntOrNull() ?: 9 // 默认9点
                            val minute = monthTimeParts[1].toIntOrNull() ?: 0 // 默认0分

                            val calendar = Calendar.getInstance() // 当前日历实例
                            val currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
                            val currentHour = calendar.get(Calendar.HOUR_OF_DAY) // 获取当前小时
                            val currentMinute = calendar.get(Calendar.MINUTE)

                            // 找到当前月或下个月最近的一个选中的月日
                            val validMonthDays = mutableListOf<Int>() // 只包含当前时间可触发的月日
                            val nextMonthDays = mutableListOf<Int>() // 包含所有选中的月日（用于跨月）

                            // A day counts for this month if it comes after today, or if it is
                            // today and the set time has not yet passed. For example, on the 20th,
                            // {5, 25} picks the 25th. With {5, 15} no day is valid, so the
                            // earliest, the 5th, is used next month.
                            selectedMonthDaysSet.forEach { selectedMonthDay ->
                                if (selectedMonthDay > currentDayOfMonth ||
                                    (selectedMonthDay == currentDayOfMonth && (currentHour < hour || (currentHour == hour && currentMinute <= minute)))) {
                                    validMonthDays.add(selectedMonthDay) // 当前月可触发的日期
                                }
                                nextMonthDays.add(selectedMonthDay) // 所有选中的日期（用于跨月）
                            }

                            // An empty selection leaves both lists empty and yields day 1 of the
                            // next month.
                            val minMonthDay =
                                if (validMonthDays.isNotEmpty()) {
                                    validMonthDays.minOrNull() ?: 1 // 当前月最早的可触发日
                                } else {
                                    nextMonthDays.minOrNull() ?: 1 // 下个月最早的日
                                }

                            // 如果 validMonthDays 为空，说明当前月没有可触发的日期了
                            if (validMonthDays.isEmpty()) {
                                // The month moves before the day is set, so the end-of-month clamp
                                // uses the length of the target month; for example, 31 in a 30-day
                                // month gives the 30th.
                                calendar.add(Calendar.MONTH, 1) // 切换到下个月
                            }

                            // A day past the end of the month falls on its last day.
                            calendar.set(
                                Calendar.DAY_OF_MONTH,
                                minOf(minMonthDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                            ) // 设置为找到的最小月日
                            calendar.set(Calendar.HOUR_OF_DAY, hour)
                            calendar.set(Calendar.MINUTE, minute)
                            calendar.set(Calendar.SECOND, 0)
                            calendar.set(Calendar.MILLISECOND, 0)
                            reminderTimestamp = calendar.timeInMillis
                        }

                        5 -> { // 每年提醒
                            // 保存年提醒的月份、日期和起始年份
                            // 组装月日，时点
                            val selectedYearStartYearValue = selectedYearStartYear.value
                            // A yearly reminder needs a start year; without one, a toast is shown
                            // and the click returns, so nothing is saved and the dialog stays
                            // open.
                            if (selectedYearStartYearValue == null) {
                                // 如果起始年份未选择，阻止保存
                                Toast.makeText(context, "请选择起始年份", Toast.LENGTH_SHORT).show()
                                return@saveAndClose
                            }

                            savedYearMonth = selectedYearMonth.value // 保存选中的月份
                            savedYearDay = selectedYearDay.value // 保存选中的日期
                            savedYearStartYear = selectedYearStartYear.value // 保存选中的起始年份
                            savedReminderTime = reminderTime.value // 年提醒保存提醒时间

                            // 计算年提醒的下一个时间戳
                            val yearMonthValue = selectedYearMonth.value
                            val yearDayValue = selectedYearDay.value
                            val yearStartYearValue = selectedYearStartYear.value!! // 使用 !! 解包，因为前面已经判空

                            // 使用选定的提醒时间（时、分）和起始年份、月份、日期计算时间戳
                            val timeParts = reminderTime.value.split(":")
                            // Time parts that cannot be parsed fall back to 09:00.
                            val hour = timeParts[0]?.toIntOrNull() ?: 9 // 默认9点
                            val minute = timeParts[1]?.toIntOrNull() ?: 0 // 默认0分

                            val calendar = Calendar.getInstance() // 当前日历实例
                            val currentMonth = calendar.get(Calendar.MONTH) // 获取当前月份 (0-indexed)
                            val currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
                            val currentYear = calendar.get(Calendar.YEAR) // 获取当前年份

                            // The first candidate is the chosen month and day in the start year at
                            // the set time. The month is shifted to Calendar's zero-based form, so
                            // 3 becomes 2.
                            calendar.set(Calendar.YEAR, yearStartYearValue)
                            calendar.set(Calendar.MONTH, yearMonthValue - 1) // Calendar.MONTH is 0-indexed
                            calendar.set(Calendar.DAY_OF_MONTH, yearDayValue)
                            calendar.set(Calendar.HOUR_OF_DAY, hour)
                            calendar.set(Calendar.MINUTE, minute)
                            calendar.set(Calendar.SECOND, 0)
                            calendar.set(Calendar.MILLISECOND, 0)

                            // 如果计算出的时间戳已经过去，则逐年推后，直到对应日期和时间尚未过去
                            while (calendar.timeInMillis < System.currentTimeMillis()) {
                                calendar.add(Calendar.YEAR, 1)
                            }

                            reminderTimestamp = calendar.timeInMillis
                        }
                    }

                    // reminderDate holds the next trigger computed above, and followDate records
                    // the moment of saving.
                    val followUpToSave = FollowUp(
                        contactId = contactId,
                        systemContactId = systemContactId,
                        content = followUpContent.value.trim(),
                        followDate = System.currentTimeMillis(), // 记录当前时间
                        reminderDate = reminderTimestamp, // 使用计算后的提醒时间戳
                        isActiveReminder = true, // 保存时提醒激活，由 insertFollowUp 设置闹钟
                        reminderType = reminderType.value, // 保存提醒类型
                        reminderInterval = intervalMillis, // 保存间隔时间
                        reminderIntervalUnit = savedIntervalUnit, // 保存时间间隔单位
                        reminderWeekDay = savedWeekDay, // 保存第一个选中的周天索引到数据库
                        reminderWeekDays = savedWeekDays, // 保存选中的周天字符串
                        reminderMonthDay = savedMonthDay, // 保存第一个选中的月天到数据库
                        reminderMonthDays = savedMonthDays, // 保存选中的月天字符串
                        reminderYearMonth = savedYearMonth, // 保存到数据库的年提醒月份
                        reminderYearDay = savedYearDay, // 保存到数据库的年提醒日期
                        reminderYearStartYear = savedYearStartYear, // 保存到数据库的年提醒起始年份
                        reminderTime = savedReminderTime // 保存每周、每月和每年提醒的时间
                    )
                    // This call must come before the reset below, because followUpToSave has
                    // already captured the state values that the reset overwrites.
                    viewModel.insertFollowUp(followUpToSave)

                    // 成功添加跟进记录后，清除草稿
                    followUpDraftPrefs.edit {
                        // The draft key is per contact, so only this contact's add-draft is
                        // removed, and only after insertFollowUp has been called.
                        remove("contact_followup_add_draft_$contactId")
                    }

                    // 清空状态并关闭对话框
                    followUpContent.value = ""
                    // These writes go to state owned by the caller, so the dialog next opens with
                    // empty content, no reminder (type 0), minute units, day-1 selections and the
                    // current time.
                    reminderDateTime.value = null
                    reminderType.value = 0 // Reset type
                    reminderInterval.value = "" // Reset interval
                    reminderIntervalUnit.value = "分钟" // Reset interval unit to default
                    selectedWeekDay.value = 1 // Reset week day
                    selectedMonthDay.value = 1 // Reset month day
                    selectedMonthDays.value = mutableSetOf(1) // Reset selected month days to default (e.g., first day)
                    selectedYearMonth.value = 1 // Reset month
                    selectedYearDay.value = 1
                    selectedYearStartYear.value = null // Reset selected start year
                    reminderTime.value = getCurrentTimeString() // Reset time to current

                    // 关闭弹窗
                    showAddDialog.value = false

                }
            },
            // 内容为空时禁用按钮
            enabled = followUpContent.value.isNotBlank(),
            content = {
                Text("保存并关闭")
            }
        )
    }
}

/** 当前时间 "HH:mm"，用于重置提醒时间 */
internal fun getCurrentTimeString(): String =
    java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
