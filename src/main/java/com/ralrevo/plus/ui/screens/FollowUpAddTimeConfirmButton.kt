/*
 * Turns the time-picker selection into shared state when confirmed. If a reminder date-time
 * already exists, its date is kept and only the time is replaced. Otherwise the time is stored as
 * a zero-padded "HH:mm" string. Either path then closes the picker.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDateTime
import java.time.LocalTime

@Composable
internal fun FollowUpAddTimeConfirmButton(
    timePickerState: TimePickerState,
    reminderDateTime: MutableState<LocalDateTime?>,
    reminderTime: MutableState<String>,
    showTimePicker: MutableState<Boolean>
) {
    // Keyed only on the picker state, so the lambda keeps the first MutableState instances it saw
    // until that state changes.
    val onClick: () -> Unit = remember(timePickerState) {
        {
            // 有reminderDateTime时，更新完整日期时间
            if (reminderDateTime.value != null) {
                val dateTime = reminderDateTime.value!!
                // A value on some day at 09:00 with the picker at 14:30 becomes that same day at
                // 14:30.
                reminderDateTime.value = LocalDateTime.of(
                    dateTime.toLocalDate(),
                    LocalTime.of(timePickerState.hour, timePickerState.minute)
                )
            } else {
                // 没有日期，仅更新时间字符串
                reminderTime.value = String.format("%02d:%02d", timePickerState.hour, timePickerState.minute)
            }
            // Runs on both branches, so confirming always hides the picker.
            showTimePicker.value = false
        }
    }
    TextButton(
        onClick = onClick
    ) { Text("确定") }}
