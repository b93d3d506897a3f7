/*
 * Shows a reminder-time field and a 24-hour time picker dialog inside a lazy list item. The field
 * shows the caller's time string and cannot be typed into. Tapping the field or its calendar icon
 * sets a local flag, and that flag composes the dialog. The dialog parses the current "HH:mm"
 * string into picker state. Confirming formats the picked hour and minute back into "HH:mm" and
 * sends it to onTimeChange. Dismissing or cancelling only clears the flag.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.ralrevo.plus.ui.theme.AppTypography
import com.ralrevo.plus.ui.theme.Dimens

/**
 * Holds no state of its own: the time is read from the caller and every change goes back through
 * onTimeChange, so the chosen time is kept by the caller.
 */
internal class BirthdayReminderContent(
    private val time: String,
    private val onTimeChange: (String) -> Unit
) {
    /**
     * Works as a proxy over the constructor inputs: reading returns time and writing forwards to
     * onTimeChange. A read after a write in the same composition still returns the old time until
     * the caller recomposes with a new one.
     */
    private var birthdayReminderTimeValue: String
        get() = time
        set(value) {
            onTimeChange(value)
        }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Local to this composition, this flag decides whether the dialog branch below is composed
        // at all.
        var showTimePicker by remember { mutableStateOf(false) }
        val displayTime = birthdayReminderTimeValue
        // The field is read-only; the time is only changed through the picker dialog
        OutlinedTextField(
            value = displayTime,
            onValueChange = { },
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showTimePicker = true },
            label = { Text("提醒时间") },
            placeholder = { Text("点击选择时间") },
            trailingIcon = {
                IconButton(onClick = { showTimePicker = true }) {
                    Icon(
                        imageVector = Icons.Default.DateRange,
                        contentDescription = "选择时间"
                    )
                }
            },
            readOnly = true,
            singleLine = true
        )
        // 时间选择对话框
        if (showTimePicker) {
            // 解析当前时间
            val currentTimeParts = birthdayReminderTimeValue.split(":")
            // A string with at least one colon gives the hour and minute from its first two parts,
            // so "07:30" becomes 7 and 30. Without a colon, including an empty string, the dialog
            // starts at 9:00. A non-numeric part makes toInt throw.
            val hour = if (currentTimeParts.size >= 2) currentTimeParts[0].toInt() else 9
            val minute = if (currentTimeParts.size >= 2) currentTimeParts[1].toInt() else 0
            // 创建时间选择器状态
            val timePickerStateState = remember {
                // Because remember sits inside the if, the picker state is dropped when the dialog
                // closes and rebuilt from the current time the next time it opens. While the
                // dialog is open, later changes to time do not reset it.
                mutableStateOf(TimePickerState(initialHour = hour, initialMinute = minute, is24Hour = true))
            }
            // The delegate is only read from, never reassigned, so the same picker state serves
            // both the live preview and the confirm button.
            var internalTimePickerState by timePickerStateState
            // Only the confirm button writes back. It pads the hour and minute to two digits, so 7
            // and 5 become "07:05", which matches the format parsed above. Tapping outside,
            // pressing back or pressing cancel only hides the dialog.
            AlertDialog(
                onDismissRequest = { showTimePicker = false },
                title = {
                    Text(
                        text = "选择提醒时间",
                        style = AppTypography.TitleLarge
                    )
                },
                text = {
                    // 显示当前选择的时间
                    val selectedHour = internalTimePickerState.hour
                    val selectedMinute = internalTimePickerState.minute
                    val timeDisplay =
                        "${selectedHour.toString().padStart(2, '0')}:${selectedMinute.toString().padStart(2, '0')}"
                    Column {
                        // 时间选择器
                        TimePicker(
                            state = internalTimePickerState,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // 已选择时间显示
                        Text(
                            text = "已选择: $timeDisplay",
                            style = AppTypography.BodySmall,
                            modifier = Modifier.fillMaxWidth().padding(top = Dimens.spaceXXXXS),
                            textAlign = TextAlign.Center
                        )
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            // 使用内部变量获取用户选择的时间
                            val selectedHour = internalTimePickerState.hour
                            val selectedMinute = internalTimePickerState.minute
                            // 构建24小时格式的时间字符串
                            val timeString = "${selectedHour.toString().padStart(2, '0')}:${
                                selectedMinute.toString().padStart(2, '0')
                            }"
                            birthdayReminderTimeValue = timeString
                            showTimePicker = false
                        }
                    ) {
                        Text("确定")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { showTimePicker = false }
                    ) {
                        Text("取消")
                    }
                }
            )
        }
    }
}
