/*
 * Finishes the edit flow by storing the chosen hour and minute as an "HH:mm" string. When the date
 * step left a date, it also builds the full reminder date-time. It then closes the time picker and
 * clears the pending date, so a later edit cannot reuse a stale day.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

@Composable
internal fun FollowUpEditTimeConfirmButton(
    selectedHour: MutableState<Int>,
    selectedMinute: MutableState<Int>,
    editReminderTime: MutableState<String>,
    editSelectedDate: MutableState<LocalDate?>,
    editReminderDateTime: MutableState<LocalDateTime?>,
    showEditTimePicker: MutableState<Boolean>
) {
    val onClick: () -> Unit = remember {
        {
            // An hour of 9 and a minute of 5 give "09:05".
            val timeStr = String.format(
                "%02d:%02d",
                selectedHour.value,
                selectedMinute.value
            )
            // The string is written even when no date was chosen, in which case the date-time
            // keeps its old value.
            editReminderTime.value = timeStr
            // 更新完整的日期时间
            editSelectedDate.value?.let { date ->
                editReminderDateTime.value = LocalDateTime.of(date, LocalTime.of(selectedHour.value, selectedMinute.value))
            }
            showEditTimePicker.value = false
            // Cleared only after the date-time above has been built from it.
            editSelectedDate.value = null
        }
    }
    TextButton(
        onClick = onClick
    ) { Text("确定") }}
