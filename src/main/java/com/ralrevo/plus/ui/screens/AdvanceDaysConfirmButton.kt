/*
 * Confirm control for the advance-days picker: a click reads the edited temporary day count once
 * and passes that Int to onDaysChange.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Confirm hands the temp value to the caller, then hides the picker.
 */
internal class AdvanceDaysConfirmButton(
    private val tempAdvanceDays: MutableIntState,
    private val onDaysChange: (Int) -> Unit,
    private val showAdvanceDaysPicker: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Nothing here checks the count, so whatever Int the picker left in tempAdvanceDays
        // reaches the caller unchanged.
        TextButton(
            onClick = {
                onDaysChange(tempAdvanceDays.intValue)
                showAdvanceDaysPicker.value = false
            }
        ) {
            Text("确定")
        }
    }
}
