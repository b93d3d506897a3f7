package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Confirm copies the temp value into the committed state, then hides the picker.
 */
internal class AdvanceDaysConfirmButton(
    private val tempAdvanceDays: MutableIntState,
    private val birthdayAdvanceDays: MutableIntState,
    private val showAdvanceDaysPicker: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                birthdayAdvanceDays.intValue = tempAdvanceDays.intValue
                showAdvanceDaysPicker.value = false
            }
        ) {
            Text("确定")
        }
    }
}
