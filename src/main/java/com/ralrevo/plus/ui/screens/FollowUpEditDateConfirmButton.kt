/*
 * Confirms the edit-flow date choice by converting the picker's epoch millis into a LocalDate and
 * storing it. It then swaps the date dialog for the time dialog, so editing runs date first and
 * time second.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
internal fun FollowUpEditDateConfirmButton(
    state: DatePickerState,
    editSelectedDate: MutableState<LocalDate?>,
    showEditDatePicker: MutableState<Boolean>,
    showEditTimePicker: MutableState<Boolean>
) {
    val onClick: () -> Unit = remember(state) {
        {
            // With no day selected, the click does nothing and the date dialog stays open.
            state.selectedDateMillis?.let { millis ->
                // The picker's millis are midnight UTC of the chosen day.
                editSelectedDate.value = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                showEditDatePicker.value = false
                // Opens the next step, whose confirm button combines this date with the chosen
                // time.
                showEditTimePicker.value = true
            }
        }
    }
    TextButton(
        onClick = onClick
    ) { Text("确定") }}
