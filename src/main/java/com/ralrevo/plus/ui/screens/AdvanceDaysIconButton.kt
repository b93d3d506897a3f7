/*
 * Settings icon that opens the advance-days picker, first copying the saved value into the
 * temporary count so the picker starts from the current setting.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class AdvanceDaysIconButton(
    private val birthdayAdvanceDays: Int,
    private val tempAdvanceDays: MutableIntState,
    private val showAdvanceDaysPicker: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = {
                tempAdvanceDays.intValue = birthdayAdvanceDays
                showAdvanceDaysPicker.value = true
            }
        ) {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "提前提醒设置",
                tint = Color(0xFF0B7ED9)
            )
        }
    }
}
