/*
 * Two menu items write to caller-owned states: choosing 公历 sets birthdayIsLunar to false, choosing
 * 阴历 sets it to true, and both close the menu by setting expanded to false.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.BirthdayLunarMenu(
    birthdayIsLunar: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("公历") },
        onClick = { birthdayIsLunar.value = false; expanded.value = false },
    )
    DropdownMenuItem(
        text = { Text("阴历") },
        onClick = { birthdayIsLunar.value = true; expanded.value = false },
    )
}
