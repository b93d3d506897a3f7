/*
 * Renders a read-only birthday field that opens a date picker dialog when tapped. The caller owns
 * all state: it supplies the text, the dialog flag and the DatePickerState, and receives changes
 * through the two callbacks. Confirming writes a zero-padded year-month-day string, and clearing
 * writes an empty string.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.util.Calendar
import java.util.TimeZone

@Composable
internal fun LazyItemScope.BirthdaySection(
    birthday: String,
    onBirthdayChange: (String) -> Unit,
    showDatePicker: Boolean,
    onShowDatePickerChange: (Boolean) -> Unit,
    datePickerState: DatePickerState,
) {
    // The field ignores typed input (empty onValueChange, readOnly), so its text changes only
    // through onBirthdayChange from the dialog.
    OutlinedTextField(
        value = birthday,
        onValueChange = {},
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onShowDatePickerChange(true) },
        readOnly = true,
        label = { Text("生日(选填)") },
        placeholder = { Text("点击选择生日") },
        trailingIcon = {
            IconButton(onClick = { onShowDatePickerChange(true) }) {
                Icon(Icons.Default.DateRange, contentDescription = "选择生日")
            }
        },
        singleLine = true,
    )

    // The dialog shows only while the caller's flag is true, and every exit asks the caller to
    // reset it.
    if (showDatePicker) {
        DatePickerDialog(
            onDismissRequest = { onShowDatePickerChange(false) },
            confirmButton = {
                TextButton(
                    onClick = {
                        datePickerState.selectedDateMillis?.let { millis ->
                            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = millis }
                            // The picker's millis mark the selected day in UTC, so reading the
                            // fields in UTC stops the day shifting in zones behind UTC. With no
                            // selection, nothing is written but the dialog still closes.
                            val year = calendar.get(Calendar.YEAR)
                            // Calendar.MONTH counts from zero, so March reads 2 and becomes 3.
                            val month = calendar.get(Calendar.MONTH) + 1
                            val day = calendar.get(Calendar.DAY_OF_MONTH)
                            // For example, 2000, 3 and 7 give "2000-03-07".
                            onBirthdayChange("%04d-%02d-%02d".format(year, month, day))
                        }
                        onShowDatePickerChange(false)
                    },
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        onBirthdayChange("")
                        onShowDatePickerChange(false)
                    },
                ) {
                    // This dismiss-slot button erases the birthday. An outside tap or back press
                    // closes the dialog without changing it.
                    Text("清除")
                }
            },
        ) {
            // showModeToggle = false hides the switch to text entry.
            DatePicker(state = datePickerState, showModeToggle = false)
        }
    }
}
