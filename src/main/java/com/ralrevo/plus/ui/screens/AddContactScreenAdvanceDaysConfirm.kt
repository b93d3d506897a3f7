/*
 * Confirm action for the advance-days picker: when clicked, it copies the pending temporary value
 * into the committed birthday advance-days state and then closes the picker by clearing its
 * visibility flag; the caller owns and shares all three states.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class AddContactScreenAdvanceDaysConfirm(
    private val tempAdvanceDays: MutableIntState,
    private val birthdayAdvanceDays: MutableIntState,
    private val showAdvanceDaysPicker: MutableState<Boolean>
) {

    @Composable
    fun invoke() {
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
