/*
 * Shows a Material 3 time picker bound to caller-owned state, which the confirm button later
 * reads.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable

@Composable
internal fun FollowUpAddTimePicker(
    timePickerState: TimePickerState
) {
    TimePicker(state = timePickerState)}
