/*
 * Edit button that opens the advance-days picker, first seeding the temporary value from the
 * committed one so the picker starts at the saved count.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class AddContactScreenAdvanceDaysIcon(
    private val birthdayAdvanceDays: MutableIntState,
    private val tempAdvanceDays: MutableIntState,
    private val showAdvanceDaysPicker: MutableState<Boolean>
) {

    @Composable
    fun invoke() {
        IconButton(
            onClick = {
                tempAdvanceDays.intValue = birthdayAdvanceDays.intValue
                showAdvanceDaysPicker.value = true
            }
        ) {
            Icon(Icons.Default.Edit, "编辑提前天数")
        }
    }
}
