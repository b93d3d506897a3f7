/*
 * Renders one follow-up card into the surrounding column, with the follow-up text, its time and
 * Chinese weekday, a reminder description when an active reminder date exists, and the comments.
 * Comments live in local state and are reloaded by loadFollowUpComments whenever the follow-up id
 * or the shared commentRefreshCounter changes, so a caller bumps that counter to force a reload. A
 * long press on a comment hands the comment, the follow-up and two caller-owned states to
 * EditCommentAction. getWeekDaysText turns the stored weekday list of weekly reminders into joined
 * weekday names.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpComment

// 跟进卡片内容：跟进信息、提醒描述及评论列表
@Composable
internal fun ColumnScope.FollowUpTabCommentsContent(
    followUp: FollowUp,
    commentRefreshCounter: MutableState<Int>,
    editingCommentContent: MutableState<String>,
    showCommentActionDialog: MutableState<Pair<FollowUp, FollowUpComment>?>
) {
        Column(
            modifier = Modifier
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // 跟进内容
            Text(
                text = followUp.content,
                style = MaterialTheme.typography.bodyLarge
            )

            // 详细信息
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                // 获取跟进时间的中文星期文本
                val weekDays = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
                // Uses the device's default zone, so the same stored epoch milliseconds can show a
                // different clock time on devices set to other zones.
                val followDate = java.time.LocalDateTime.ofInstant(
                    java.time.Instant.ofEpochMilli(followUp.followDate),
                    java.time.ZoneId.systemDefault()
                )
                // Calendar.getInstance also uses the default time zone, so the weekday matches the
                // date formatted from followDate.
                val calendar = java.util.Calendar.getInstance().apply {
                    timeInMillis = followUp.followDate
                }
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives
                // 0..6, which matches weekDays starting at Sunday; for example, Wednesday gives 4
                // - 1 = 3, which is 周三.
                val weekDayIndex = calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1
                val weekDayText = weekDays[weekDayIndex]

                // 跟踪时间
                val followUpText = "跟进时间: ${
                    followDate.format(
                        java.time.format.DateTimeFormatter.ofPattern(
                            "yyyy-MM-dd HH:mm"
                        )
                    )
                } $weekDayText"
                Text(
                    text = followUpText,
                    color = Color(0xFF999999),
                    style = MaterialTheme.typography.bodySmall
                )

                // 提醒描述
                val reminderDate = followUp.reminderDate
                // A null date and 0 both mean that no reminder is set, and then no reminder line
                // is drawn at all.
                if (reminderDate != null && reminderDate != 0L) {
                    // 检查提醒是否有效
                    val isActive = followUp.isActiveReminder
                    val reminderTextColor = Color(0xFF2196F3)
                    // An inactive reminder draws nothing, not even a placeholder, so the card only
                    // shrinks.
                    if (isActive) {
                        val reminderTime = java.time.LocalDateTime.ofInstant(
                            java.time.Instant.ofEpochMilli(reminderDate),
                            java.time.ZoneId.systemDefault()
                        )
                        // Types 1 to 5 have their own wording; any other value falls back to the
                        // same one-time date format as type 1.
                        val reminderText = when (followUp.reminderType) {
                            1 -> {
                                // 一次性提醒
                                "${
                                    reminderTime.format(
                                        java.time.format.DateTimeFormatter.ofPattern(
                                            "yyyy-MM-dd HH:mm"
                                        )
                                    )
                                }提醒"
                            }

                            2 -> {
                                // 按时间间隔提醒（负数表示按月/年：奇数为月，偶数除以2为年）
                                val interval = followUp.reminderInterval ?: 0L
                                val unit = followUp.reminderIntervalUnit
                                // 显示正确的时间间隔
                                val displayInterval = when {
                                    // An explicit unit takes precedence. With no unit, a positive
                                    // millisecond interval that is an exact multiple of one week
                                    // (604,800,000) shows as weeks; for example, 1,209,600,000
                                    // gives "每2周提醒".
                                    unit == "周" || (unit == null && interval > 0 && interval % (7 * 24 * 60 * 60 * 1000) == 0L) ->
                                        "每${interval / (7 * 24 * 60 * 60 * 1000)}周提醒"

                                    // With no unit, negative intervals carry months or years
                                    // instead of milliseconds, and an odd absolute value is a
                                    // month count; for example, -3 gives "每3月提醒".
                                    unit == "月" || (unit == null && interval < 0 && kotlin.math.abs(
                                        interval
                                    ) % 2 == 1L) ->
                                        "每${kotlin.math.abs(interval)}月提醒"

                                    // An even absolute value is halved into years; for example, -4
                                    // gives "每2年提醒".
                                    unit == "年" || (unit == null && interval < 0 && kotlin.math.abs(
                                        interval
                                    ) % 2 == 0L) ->
                                        "每${kotlin.math.abs(interval) / 2}年提醒"

                                    // Reached only when the unit is some other non-null string and
                                    // the interval is negative; it applies the same odd/even rule.
                                    interval < 0 -> {
                                        val onlyMonth = kotlin.math.abs(interval).toInt()
                                        if (onlyMonth % 2 == 1) "每${onlyMonth}月提醒"
                                        else "每${onlyMonth / 2}年提醒"
                                    }

                                    // The millisecond constants all fit in Int and are widened to
                                    // Long for the comparisons. Leftover seconds are truncated;
                                    // for example, 1,830,000 ms gives "每30分钟提醒".
                                    interval < 60 * 60 * 1000 -> "每${interval / (60 * 1000)}分钟提醒" // 小于1小时显示为分钟
                                    // For example, 5,400,000 ms gives 1 hour and 30 minutes, shown
                                    // as "每1小时30分钟提醒", while 7,200,000 ms drops the zero minutes
                                    // and shows "每2小时提醒".
                                    interval < 24 * 60 * 60 * 1000 -> {
                                        val hours = interval / (60 * 60 * 1000)
                                        val minutes = (interval % (60 * 60 * 1000)) / (60 * 1000)
                                        if (minutes == 0L) "每${hours}小时提醒"
                                        else "每${hours}小时${minutes}分钟提醒"
                                    } // 小于1天显示为小时和分钟
                                    // For example, 90,000,000 ms is 1 day (86,400,000) plus
                                    // 3,600,000, shown as "每1天1小时提醒"; leftover minutes are
                                    // dropped.
                                    interval < 7 * 24 * 60 * 60 * 1000 -> {
                                        val days = interval / (24 * 60 * 60 * 1000) // 转为天
                                        val hours = (interval % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000) // 剩余小时
                                        if (hours == 0L) "每${days}天提醒"
                                        else "每${days}天${hours}小时提醒"
                                    } // 小于1周显示为天和小时
                                    else -> {
                                        // Reached by week-or-longer intervals that are not whole
                                        // weeks, or that carry a non-null unit other than the
                                        // three names above. For example, 691,200,000 ms gives
                                        // "每1周1天提醒".
                                        val weeks = interval / (7 * 24 * 60 * 60 * 1000)
                                        val days = (interval % (7 * 24 * 60 * 60 * 1000)) / (24 * 60 * 60 * 1000)
                                        if (days == 0L) "每${weeks}周提醒"
                                        else "每${weeks}周${days}天提醒"
                                    }
                                }
                                displayInterval
                            }

                            3 -> {
                                // 按周几提醒
                                val weekdays = StringBuilder()
                                weekdays.append("每周")
                                // The stored value is a comma-separated list of day numbers. When
                                // it is null, the text reads "每周" and then goes straight to the
                                // time.
                                followUp.reminderWeekDays?.let { days ->
                                    weekdays.append(getWeekDaysText(days))
                                }
                                // reminderTime is appended exactly as stored, with no separator
                                // before it.
                                followUp.reminderTime?.let { time ->
                                    weekdays.append(time)
                                }
                                weekdays.append("提醒")
                                weekdays.toString()
                            }

                            4 -> {
                                // 按每月日期提醒
                                val monthDays = StringBuilder()
                                monthDays.append("每月")
                                // The month day value is appended with 日 and without validation,
                                // so whatever string is stored appears as is.
                                followUp.reminderMonthDays?.let { days ->
                                    monthDays.append("${days}日")
                                }
                                followUp.reminderTime?.let { time ->
                                    monthDays.append(time)
                                }
                                monthDays.append("提醒")
                                monthDays.toString()
                            }

                            5 -> {
                                // 按每年日期提醒
                                val yearDays = StringBuilder()
                                yearDays.append("每年")
                                // Month and day are each optional, and a missing part is simply
                                // left out of the text, which still begins with "每年" and ends with
                                // "提醒".
                                followUp.reminderYearMonth?.let { month ->
                                    yearDays.append("${month}月")
                                }
                                followUp.reminderYearDay?.let { day ->
                                    yearDays.append("${day}日")
                                }
                                followUp.reminderTime?.let { time ->
                                    yearDays.append(time)
                                }
                                yearDays.append("提醒")
                                yearDays.toString()
                            }

                            else -> "${
                                reminderTime.format(
                                    java.time.format.DateTimeFormatter.ofPattern(
                                        "yyyy-MM-dd HH:mm"
                                    )
                                )
                            }提醒"
                        }
                        // All reminder wordings share one blue colour and the small body style.
                        Text(
                            text = reminderText,
                            color = reminderTextColor,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            // 评论列表
            val commentsState = remember { mutableStateOf<List<FollowUpComment>>(emptyList()) }
            // Reading commentRefreshCounter.value as a key restarts the effect, cancelling any
            // load still in flight, every time a caller increments the counter. Because
            // commentsState is remembered without a key, comments from a previous follow-up stay
            // visible until the new load finishes.
            LaunchedEffect(followUp.id, commentRefreshCounter.value) {
                loadFollowUpComments(commentsState, followUp)
            }
            val comments = commentsState.value
            // An empty list draws no comment rows and no spacers.
            if (comments.isNotEmpty()) {
                comments.forEach { comment ->
                    Spacer(Modifier.height(2.dp))
                    // combinedClickable is applied after the padding, so the press area is the
                    // content inside the 4dp inset, while the rounded background still covers the
                    // full width.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFF8F8FA), RoundedCornerShape(6.dp))
                            .padding(4.dp)
                            .combinedClickable(
                                onClick = EmptyCommentAction,
                                onLongClick = EditCommentAction(comment, followUp, editingCommentContent, showCommentActionDialog)
                            ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Column(verticalArrangement = Arrangement.Top) {
                            Text(
                                text = comment.content,
                                color = Color(0xFF666666),
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                            )
                            Spacer(Modifier.height(2.dp))
                            // The creation time uses the same pattern and default zone as the
                            // follow-up time, but without a weekday.
                            Text(
                                text = java.time.LocalDateTime.ofInstant(
                                    java.time.Instant.ofEpochMilli(comment.createdAt),
                                    java.time.ZoneId.systemDefault()
                                ).format(
                                    java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                                ),
                                color = Color(0xFF999999),
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }

}

/** "1,3" -> "周一、周三"（1=周一 … 7=周日） */
internal fun getWeekDaysText(days: String): String {
    // Index 0 is a blank placeholder, so day numbers map directly: 1 is 周一 and 7 is 周日. getOrNull
    // drops numbers outside 0..7.
    val weekDayName = listOf("", "周一", "周二", "周三", "周四", "周五", "周六", "周日")
    // Tokens that are not numbers are skipped, and the rest are sorted numerically, so "3, 1"
    // gives "周一、周三". Duplicates are kept, so "1,1" gives "周一、周一".
    return days.split(",").mapNotNull { it.trim().toIntOrNull() }.sorted()
        .mapNotNull { weekDayName.getOrNull(it) }.joinToString("、")
}
