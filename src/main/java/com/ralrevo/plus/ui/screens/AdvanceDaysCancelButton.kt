/*
 * Cancel control for the advance-days picker: a click only hides the picker, so nothing is passed
 * back and the temporary count is left as edited.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AdvanceDaysCancelButton(
    private val showAdvanceDaysPicker: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                showAdvanceDaysPicker.value = false
            }
        ) {
            Text("取消")
        }
    }
}
