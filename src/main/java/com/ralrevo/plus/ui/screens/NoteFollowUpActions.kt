/*
 * Shows the action menu for one follow-up as a column of five full-width text buttons: copy, edit,
 * reminder, comment and delete. Every button sets showFollowUpActionMenu to null so the menu
 * closes. Copy does this after putting the follow-up's content on the clipboard. The other buttons
 * do it before opening a dialog, which they do by storing the follow-up in that dialog's state.
 * The caller owns every state passed in, and this code only writes to them. The reminder button
 * also loads the follow-up's saved reminder fields into the caller's form states first, so the
 * reminder dialog opens prefilled.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.ralrevo.plus.data.model.NoteFollowUp

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

// 跟进项操作菜单
@Composable
internal fun NoteFollowUpActions(
    clipboardManager: ClipboardManager,
    followUp: NoteFollowUp,
    showFollowUpActionMenu: MutableState<NoteFollowUp?>,
    showEditFollowUpDialog: MutableState<NoteFollowUp?>,
    followUpReminderType: MutableState<Int?>,
    followUpReminderDateTime: MutableState<LocalDateTime?>,
    followUpReminderInterval: MutableState<String?>,
    followUpReminderIntervalUnit: MutableState<String?>,
    followUpSelectedWeekDays: MutableState<MutableSet<Int>>,
    followUpSelectedMonthDays: MutableState<MutableSet<Int>>,
    followUpSelectedYearMonth: MutableState<Int?>,
    followUpSelectedYearDay: MutableState<Int?>,
    followUpSelectedYearStartYear: MutableState<Int?>,
    followUpReminderTime: MutableState<String?>,
    showFollowUpReminderDialog: MutableState<NoteFollowUp?>,
    commentContent: MutableState<String>,
    showAddCommentDialog: MutableState<NoteFollowUp?>,
    showFollowUpDeleteDialog: MutableState<NoteFollowUp?>
) {
    // Buttons stack top to bottom in the order they are declared. Each one uses fillMaxWidth, so
    // they all span the column's width and line up at the start edge.
    Column(
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // 复制
        TextButton(
            onClick = {
                clipboardManager.setText(AnnotatedString(followUp.content))
                showFollowUpActionMenu.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            content = { Text(text = "复制") })

        // 编辑
        TextButton(
            onClick = {
                showFollowUpActionMenu.value = null
                showEditFollowUpDialog.value = followUp
            },
            modifier = Modifier.fillMaxWidth(),
            content = { Text(text = "编辑") },
        )

        // 修改提醒
        TextButton(
            onClick = {
                showFollowUpActionMenu.value = null
                // 初始化提醒设置
                followUpReminderType.value = followUp.reminderType
                followUpReminderDateTime.value =
                    followUp.reminderDate?.let {
                        // reminderDate holds epoch milliseconds and is turned into a local
                        // date-time in the device's default zone. A follow-up without a date
                        // starts the form at the current moment instead.
                        LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(it), ZoneId.systemDefault()
                        )
                    } ?: LocalDateTime.now()

                // 初始化间隔提醒
                val interval = followUp.reminderInterval
                if (interval != null) {
                    // Intervals that are not whole hours are shown in minutes, and the rest in hours.
                    // Integer division drops any remainder: 150,000 ms shows "2" minutes, and
                    // 7,200,000 ms shows "2" hours.
                    if (interval < 60L * 60L * 1000L || interval % (60L * 60L * 1000L) != 0L) {
                        // 分钟
                        followUpReminderInterval.value = (interval / (60 * 1000)).toString()
                        // This branch covers intervals under an hour and longer ones with a
                        // leftover. For example, 5,400,000 ms leaves 1,800,000 after the hour
                        // modulo, so it shows as "90" minutes.
                        followUpReminderIntervalUnit.value = "分钟"
                    } else {
                        // 小时
                        followUpReminderInterval.value = (interval / (60 * 60 * 1000)).toString()
                        // Only intervals of at least one hour that divide evenly into hours reach
                        // this branch, so the division loses nothing. For example, 10,800,000 ms
                        // becomes "3" hours.
                        followUpReminderIntervalUnit.value = "小时"
                    }
                } else {
                    // With no stored interval, the input starts empty and the unit defaults to
                    // minutes, the same unit chosen for short intervals. The dialog therefore
                    // opens with a blank minutes field rather than reusing values left over from a
                    // previous follow-up.
                    followUpReminderInterval.value = ""
                    followUpReminderIntervalUnit.value = "分钟"
                }
                // 初始化星期多选
                followUpSelectedWeekDays.value =
                    followUp.reminderWeekDays?.split(",")?.map { it.toInt() }?.toMutableSet() ?: mutableSetOf()
                // 初始化日期多选
                followUpSelectedMonthDays.value =
                    followUp.reminderMonthDays?.split(",")?.map { it.toInt() }?.toMutableSet() ?: mutableSetOf()
                // 初始化每年提醒
                followUpSelectedYearMonth.value = followUp.reminderYearMonth
                followUpSelectedYearDay.value = followUp.reminderYearDay
                followUpSelectedYearStartYear.value = null
                // 初始化时间字段
                followUpReminderTime.value = followUp.reminderTime ?: "09:00"
                showFollowUpReminderDialog.value = followUp
            },
            modifier = Modifier.fillMaxWidth(),
            content = { Text(text = "提醒") },
        )

        // 添加评论
        TextButton(
            onClick = {
                showFollowUpActionMenu.value = null
                commentContent.value = ""
                showAddCommentDialog.value = followUp
            },
            modifier = Modifier.fillMaxWidth(),
            content = { Text(text = "评论") },
        )

        // 删除
        TextButton(
            onClick = {
                showFollowUpActionMenu.value = null
                showFollowUpDeleteDialog.value = followUp
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.textButtonColors(contentColor = Color.Red),
            content = { Text(text = "删除") },
        )
    }
}
