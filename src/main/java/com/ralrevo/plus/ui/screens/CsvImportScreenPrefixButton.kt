/*
 * Confirms the prefix dialog by copying the draft text in tempPrefix into namePrefix and then
 * hiding the dialog through showPrefixDialog.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Confirm button of the prefix dialog: applies the edited prefix and closes the dialog. */
internal class CsvImportScreenPrefixButton(
    private val tempPrefix: MutableState<String>,
    private val namePrefix: MutableState<String>,
    private val showPrefixDialog: MutableState<Boolean>,
    ) {

    @Composable
    operator fun invoke() {
        // remember has no keys, so the lambda built on first composition is kept; it captures the
        // state holders from then and reads their values only when clicked.
        val onClick = remember {
            {
                // The prefix is applied before the dialog flag is cleared, so the new value is in
                // place when the dialog closes.
                namePrefix.value = tempPrefix.value
                showPrefixDialog.value = false
            }
        }
        TextButton(onClick = onClick) {
            Text("确定")
        }
    }
}
