/*
 * Renders a cancel button that hides the add-time picker and leaves any stored time untouched.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun FollowUpAddTimeDismissButton(
    showTimePicker: MutableState<Boolean>
) {
    // With no keys, this keeps the first flag passed.
    val onDismissRequest: () -> Unit = remember {
        { showTimePicker.value = false }
    }
    TextButton(
        onClick = onDismissRequest
    ) { Text("取消") }}
