/*
 * Read-only reminder-time field for a birthday entry, backed by a caller-owned "HH:mm" string,
 * plus a 24-hour time-picker dialog. Tapping the field or its bell icon raises a local flag that
 * shows the dialog. The dialog parses the current string into its initial hour and minute, and
 * confirming writes the picked time back as zero-padded text before lowering the flag. Cancelling
 * or dismissing only lowers the flag and leaves the string unchanged.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class AddContactScreenBirthdayItem(
    private val birthdayReminderTime: MutableState<String>
) {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun invoke(item: LazyItemScope) {
        // The dialog's visibility is kept locally with remember rather than in the shared state,
        // so it resets if this item leaves composition.
        val showTimePicker = remember { mutableStateOf(false) }

        OutlinedTextField(
            value = birthdayReminderTime.value,
            onValueChange = { },
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showTimePicker.value = true },
            readOnly = true,
            label = { Text("提醒时间 *") },
            placeholder = { Text("选择提醒时间") },
            trailingIcon = {
                IconButton(onClick = { showTimePicker.value = true }) {
                    Icon(Icons.Default.Notifications, "选择时间")
                }
            },
            singleLine = true
        )

        if (showTimePicker.value) {
            // Falls back to 09:00 when the stored time has no "HH:mm" form
            val timeList = birthdayReminderTime.value.split(":")
            val hour = if (timeList.size >= 2) timeList[0].toInt() else 9
            val minute = if (timeList.size >= 2) timeList[1].toInt() else 0

            // This state is remembered inside the branch, so it is dropped when the dialog closes
            // and rebuilt from the current stored time on the next opening.
            val timePickerState = remember {
                mutableStateOf(TimePickerState(
                    initialHour = hour,
                    initialMinute = minute,
                    is24Hour = true
                ))
            }

            AlertDialog(
                onDismissRequest = { showTimePicker.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        birthdayReminderTime.value = "%02d:%02d".format(
                            timePickerState.value.hour,
                            timePickerState.value.minute
                        )
                        showTimePicker.value = false
                    }) {
                        Text("确定")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showTimePicker.value = false }) {
                        Text("取消")
                    }
                },
                title = { Text("选择提醒时间") },
                text = {
                    TimePicker(state = timePickerState.value)
                }
            )
        }
    }
}
