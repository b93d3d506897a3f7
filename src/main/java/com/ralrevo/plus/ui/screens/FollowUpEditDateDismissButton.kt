/*
 * Renders a cancel button for the edit-date dialog that only hides it, leaving any previously
 * stored date as it was.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun FollowUpEditDateDismissButton(
    showEditDatePicker: MutableState<Boolean>
) {
    val onDismissRequest: () -> Unit = remember {
        { showEditDatePicker.value = false }
    }
    TextButton(
        onClick = onDismissRequest
    ) { Text("取消") }}
