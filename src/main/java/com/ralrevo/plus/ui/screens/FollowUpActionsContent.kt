/*
 * Draws the column of full-width action buttons shown in a follow-up's long-press menu. Every
 * button clears showLongPressMenu when clicked, then does one of three things: it calls the view
 * model directly (cancel or reactivate a reminder), copies the content to the clipboard, or places
 * the record into a dialog state (add, edit, delete) that the caller watches. The edit button also
 * fills every edit-form state from the record, turning the stored millisecond interval back into a
 * number and a unit. The caller owns all the MutableState holders, and this function only writes
 * to them.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.viewmodel.FollowUpViewModel
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Each MutableState parameter is shared with the caller. A nullable FollowUp holder means its
 * dialog or menu is open for that record, and null means it is closed.
 */
@Composable
internal fun FollowUpActionsContent(
    followUp: FollowUp,
    viewModel: com.ralrevo.plus.viewmodel.FollowUpViewModel,
    clipboardManager: ClipboardManager,
    context: Context,
    showLongPressMenu: MutableState<FollowUp?>,
    showAddCommentDialog: MutableState<FollowUp?>,
    showEditDialog: MutableState<FollowUp?>,
    editReminderDateTime: MutableState<LocalDateTime?>,
    editReminderType: MutableState<Int>,
    editReminderInterval: MutableState<String>,
    editReminderIntervalUnit: MutableState<String>,
    editSelectedWeekDays: MutableState<Set<Int>>,
    editSelectedMonthDays: MutableState<Set<Int>>,
    editSelectedYearMonth: MutableState<Int>,
    editSelectedYearDay: MutableState<Int>,
    editSelectedYearStartYear: MutableState<Int?>,
    editReminderTime: MutableState<String>,
    showDeleteDialog: MutableState<FollowUp?>
) {
    // 长按菜单的操作按钮
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
    ) {
        // 如果有提醒，显示取消提醒或重新激活按钮
        if (followUp.reminderDate != null) {
            // The reminder toggle appears only when reminderDate is set, and isActiveReminder
            // chooses between the orange cancel button and the green reactivate button. Both close
            // the menu before calling the view model.
            if (followUp.isActiveReminder) {
                Button(
                    onClick = {
                        showLongPressMenu.value = null
                        viewModel.cancelReminder(followUp)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF9800)
                    )
                ) {
                    Icon(
                        imageVector = Icons.Default.Notifications,
                        contentDescription = "取消提醒",
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("取消提醒", style = MaterialTheme.typography.labelMedium)
                }
            } else {
                Button(
                    onClick = {
                        showLongPressMenu.value = null
                        viewModel.reactivateReminder(followUp)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4CAF50)
                    )
                ) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "重新激活",
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("重新激活提醒", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        
        // This button does not add anything itself; it hands the record to showAddCommentDialog
        // for the caller to act on.
        Button(
            onClick = {
                showLongPressMenu.value = null
                showAddCommentDialog.value = followUp
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF9C27B0)
            )
        ) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "追加",
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("追加", style = MaterialTheme.typography.labelMedium)
        }
        
        // showEditDialog and all the edit-form states are written in the same click handler, so
        // the dialog opens with this record's values rather than ones left over from an earlier
        // edit.
        Button(
            onClick = {
                showLongPressMenu.value = null
                showEditDialog.value = followUp
                editReminderDateTime.value = followUp.reminderDate?.let {
                    // The epoch-millisecond reminder is converted using the device's default time
                    // zone, and a null reminderDate leaves the date-time null.
                    LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(it),
                        ZoneId.systemDefault()
                    )
                }
                editReminderType.value = followUp.reminderType
                editReminderInterval.value = if (followUp.reminderInterval != null) {
                    // A stored unit is trusted first, and otherwise the unit is inferred from the
                    // value. For example, 7,200,000 ms with unit "小时" gives 7,200,000 / 3,600,000
                    // = "2". Integer division drops any remainder.
                    val intervalMs = followUp.reminderInterval!!
                    val unit = followUp.reminderIntervalUnit
                    when {
                        // For "月" the value is a month count stored as a negative number, so only
                        // the sign is removed. For "年" the absolute value is halved, so -6 with
                        // unit "年" shows "3". Any other unit string shows the raw milliseconds.
                        unit != null -> {
                            // 有单位字段时按单位换算
                            when (unit) {
                                "分钟" -> (intervalMs / (60 * 1000)).toString()
                                "小时" -> (intervalMs / (60 * 60 * 1000)).toString()
                                "天" -> (intervalMs / (24 * 60 * 60 * 1000)).toString()
                                "周" -> (intervalMs / (7 * 24 * 60 * 60 * 1000)).toString()
                                "月" -> (Math.abs(intervalMs)).toString() // 负数表示月
                                "年" -> (Math.abs(intervalMs) / 2).toString() // 负数除以2表示年
                                else -> intervalMs.toString()
                            }
                        }
                        // Without a unit, a negative value's parity decides the case. -3 is odd,
                        // so it shows "3" months. -4 is even, so it shows 4 / 2 = "2" years.
                        intervalMs < 0 -> {
                            // 如果是负数，表示月或年
                            val absValue = Math.abs(intervalMs)
                            // 年是偶数，月是奇数
                            if (absValue % 2 == 1L) {
                                (absValue).toString() // 奇数，是月
                            } else {
                                (absValue / 2).toString() // 偶数，是年
                            }
                        }
                        // The tests run from the largest unit down, so the largest unit that
                        // divides evenly wins. 86,400,000 ms is not a multiple of 604,800,000, so
                        // it falls through to days and shows "1". A zero interval matches here and
                        // shows "0" weeks. These Int products fit within Int range.
                        intervalMs % (7 * 24 * 60 * 60 * 1000) == 0L -> {
                            // 整数周
                            (intervalMs / (7 * 24 * 60 * 60 * 1000)).toString()
                        }
                        intervalMs % (24 * 60 * 60 * 1000) == 0L -> {
                            // 整数天
                            (intervalMs / (24 * 60 * 60 * 1000)).toString()
                        }
                        // Anything that is not whole hours is shown in minutes, truncated. For
                        // example, 90,000 ms shows 90,000 / 60,000 = "1".
                        intervalMs % (60 * 60 * 1000) == 0L -> {
                            // 整数小时
                            (intervalMs / (60 * 60 * 1000)).toString()
                        }
                        else -> {
                            // 分钟
                            (intervalMs / (60 * 1000)).toString()
                        }
                    }
                } else ""
                editReminderIntervalUnit.value = if (followUp.reminderInterval != null) {
                    // 如果已有单位字段，直接使用
                    followUp.reminderIntervalUnit ?: run {
                        // 无单位字段：负数表示月或年
                        val intervalMs = followUp.reminderInterval!!
                        // These tests must stay in the same order as the number's above, or the
                        // field and its unit would disagree. For example, 604,800,000 ms must give
                        // "周" here to match the "1" shown there.
                        if (intervalMs < 0) {
                            // This repeats the parity rule used for the number field. -5 gives "月"
                            // to go with the displayed "5", and -4 gives "年" to go with "2". When
                            // reminderInterval is null, the unit falls back to "分钟" and the number
                            // field is empty.
                            val absValue = Math.abs(intervalMs)
                            if (absValue % 2 == 1L) {
                                "月"
                            } else {
                                "年"
                            }
                        } else {
                            // Zero lands in the first test and yields "周", which agrees with the
                            // "0" chosen in the number field.
                            when {
                                intervalMs % (7 * 24 * 60 * 60 * 1000) == 0L -> "周"
                                intervalMs % (24 * 60 * 60 * 1000) == 0L -> "天"
                                intervalMs % (60 * 60 * 1000) == 0L -> "小时"
                                else -> "分钟"
                            }
                        }
                    }
                } else "分钟"
                // 初始化每周重复和每月重复的选择，支持多选
                // 从followUp中解析，支持新格式（多选）和旧格式（单选）
                editSelectedWeekDays.value = when {
                    // The multi-value string is split on commas and trimmed, and entries that are
                    // not integers are dropped. Repeats collapse in the Set, so "1, 3,x,3" becomes
                    // {1, 3}. If the string is not blank but nothing in it parses, the result is
                    // an empty set rather than the default, and the single-value field is not
                    // consulted.
                    !followUp.reminderWeekDays.isNullOrBlank() -> {
                        // 新格式：解析逗号分隔的多个值
                        followUp.reminderWeekDays!!.split(",")
                            .mapNotNull { it.trim().toIntOrNull() }
                            .toSet()
                    }
                    // The single-value weekday field is read only when the comma-separated field
                    // is null or blank.
                    followUp.reminderWeekDay != null -> {
                        // 旧格式（兼容）：单个值
                        setOf(followUp.reminderWeekDay!!)
                    }
                    else -> setOf(1) // 默认值
                }
                editSelectedMonthDays.value = when {
                    // Month days are parsed the same way as weekdays: comma-separated and trimmed,
                    // with unparseable entries skipped and duplicates removed. For example,
                    // "1,15,31" becomes {1, 15, 31}.
                    !followUp.reminderMonthDays.isNullOrBlank() -> {
                        // 新格式：解析逗号分隔的多个值
                        followUp.reminderMonthDays!!.split(",")
                            .mapNotNull { it.trim().toIntOrNull() }
                            .toSet()
                    }
                    // The single-value month day is used only when the multi-value string is null
                    // or blank, and day 1 is the last fallback.
                    followUp.reminderMonthDay != null -> {
                        // 旧格式（兼容）：单个值
                        setOf(followUp.reminderMonthDay!!)
                    }
                    else -> setOf(1) // 默认值：1号
                }
                // 初始化每年重复的选择
                editSelectedYearMonth.value = followUp.reminderYearMonth ?: 1
                editSelectedYearDay.value = followUp.reminderYearDay ?: 1
                editSelectedYearStartYear.value = followUp.reminderYearStartYear
                editReminderTime.value = followUp.reminderTime ?: "09:00"
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF2196F3)
            )
        ) {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "修改",
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("修改", style = MaterialTheme.typography.labelMedium)
        }
        
        // Unlike the other buttons, this one closes the menu last, after copying followUp.content
        // as plain text and showing a short toast.
        Button(
            onClick = {
                clipboardManager.setText(AnnotatedString(followUp.content))
                android.widget.Toast.makeText(context, "已复制跟进内容", android.widget.Toast.LENGTH_SHORT).show()
                showLongPressMenu.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF4CAF50)
            )
        ) {
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "复制内容",
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("复制内容", style = MaterialTheme.typography.labelMedium)
        }
        
        // No deletion happens here. The record is only handed to showDeleteDialog, and whatever
        // watches that state decides what happens next.
        Button(
            onClick = {
                showLongPressMenu.value = null
                showDeleteDialog.value = followUp
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFF44336)
            )
        ) {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "删除",
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("删除", style = MaterialTheme.typography.labelMedium)
        }
    }
}
