package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.utils.ReminderTextFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar

// The FollowUpItem card: a long-clickable card that shows the follow-up content,
// its follow-up time and its reminder text.
@Composable
fun FollowUpItem(
    followUp: FollowUp,
    onLongClick: () -> Unit,
    onClick: (FollowUp) -> Unit = {}
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = {},
                onLongClick = onLongClick
            ),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = followUp.content,
                style = MaterialTheme.typography.bodyLarge
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The epoch millis are shown in the device's current time zone.
                val dateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(followUp.followDate),
                    ZoneId.systemDefault()
                )
                val weekDayName = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = followUp.followDate
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1
                // matches this Sunday-first array. For example, a Sunday gives 1, which is index
                // 0, which is 周日.
                val dayOfWeek = weekDayName[calendar.get(Calendar.DAY_OF_WEEK) - 1]
                val followTimeText = "跟进时间: ${dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))} $dayOfWeek"
                Text(
                    text = followTimeText,
                    color = Color(0xFF999999),
                    style = MaterialTheme.typography.bodySmall
                )
                // 显示提醒时间，如果提醒已取消或已提醒，使用灰色
                followUp.reminderDate?.let { reminderTime ->
                    val reminderDateTime = LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(reminderTime.toLong()),
                        ZoneId.systemDefault()
                    )
                    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                    // Types other than 2, 3 and 4 are shown the same way as the one-time type 1.
                    val reminderText = when (followUp.reminderType) {
                        1 -> {
                            // Only an explicit false counts as pending. A null isReminded shows as
                            // already reminded.
                            val prefix = if (followUp.isReminded == false) "提醒: " else "已提醒: "
                            "$prefix${reminderDateTime.format(formatter)}"
                        }
                        2 -> {
                            val intervalText = if (followUp.reminderInterval != null) {
                                // A null interval, or a null from the formatter, leaves the text
                                // empty, so the prefix becomes "每: ".
                                ReminderTextFormat.formatIntervalText(followUp.reminderInterval.toLong(), followUp.reminderIntervalUnit) ?: ""
                            } else ""
                            val prefix = if (followUp.isActiveReminder) "每$intervalText: " else "已取消: "
                            "$prefix${reminderDateTime.format(formatter)}"
                        }
                        3 -> {
                            // Index 0 is blank, so the stored numbers 1..7 map straight to
                            // Monday..Sunday. Note that this is not the order of the Calendar
                            // array above.
                            val weekDayName = listOf("", "周一", "周二", "周三", "周四", "周五", "周六", "周日")
                            val weekDaysText = if (!followUp.reminderWeekDays.isNullOrBlank()) {
                                // Entries that are not numbers are dropped, and numbers outside
                                // 0..7 are dropped by getOrNull. For example, "3,1,x" gives [1,3],
                                // which shows as "周一、周三".
                                val weekDays = followUp.reminderWeekDays.split(",").mapNotNull { it.trim().toIntOrNull() }.sorted()
                                weekDays.mapNotNull { dayNum -> weekDayName.getOrNull(dayNum) }.joinToString("、")
                            } else {
                                // 兼容旧数据，使用单个星期
                                val dayOfWeek = followUp.reminderWeekDay
                                // This index has no range check, so reminderWeekDay must be within
                                // 0..7. A value of 0 gives empty text.
                                if (dayOfWeek != null) weekDayName[dayOfWeek] else ""
                            }
                            // reminderTime is shown exactly as stored, and as empty text when it
                            // is null.
                            val timeText = followUp.reminderTime ?: ""
                            val prefix = if (followUp.isActiveReminder) "每$weekDaysText $timeText: " else "已取消: "
                            "$prefix${reminderDateTime.format(formatter)}"
                        }
                        4 -> {
                            val monthDaysText = if (!followUp.reminderMonthDays.isNullOrBlank()) {
                                // For example, "15,1" sorts to [1,15] and shows as "1日、15日".
                                val monthDays = followUp.reminderMonthDays.split(",").mapNotNull { it.trim().toIntOrNull() }.sorted()
                                monthDays.joinToString("、") { "${it}日" }
                            } else {
                                // 兼容旧数据，使用单个日期
                                val day = followUp.reminderMonthDay
                                if (day != null) "${day}日" else ""
                            }
                            val timeText = followUp.reminderTime ?: ""
                            val prefix = if (followUp.isActiveReminder) "每月$monthDaysText $timeText: " else "已取消: "
                            "$prefix${reminderDateTime.format(formatter)}"
                        }
                        else -> {
                            val prefix = if (followUp.isReminded == false) "提醒: " else "已提醒: "
                            "$prefix${reminderDateTime.format(formatter)}"
                        }
                    }
                    Text(
                        text = reminderText,
                        color = if (followUp.isActiveReminder && followUp.isReminded == false) Color(0xFF0052D9) else Color(0xFF999999),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
