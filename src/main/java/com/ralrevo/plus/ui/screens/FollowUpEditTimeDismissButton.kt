/*
 * Cancels the edit-time step by hiding the time picker and dropping the date picked in the
 * preceding step, so it cannot leak into the next edit.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate

@Composable
internal fun FollowUpEditTimeDismissButton(
    showEditTimePicker: MutableState<Boolean>,
    editSelectedDate: MutableState<LocalDate?>
) {
    val onClick: () -> Unit = remember {
        {
            showEditTimePicker.value = false
            editSelectedDate.value = null
        }
    }
    TextButton(
        onClick = onClick
    ) { Text("取消") }}
